-- Example data for the example web application: settings, users, roles, permissions, menu,
-- error texts. Passwords are MD5 hex: admin/admin123, user1/user123, guest/guest123.

INSERT INTO org_torlaren_sysconf_section VALUES ('Auth', '认证');
INSERT INTO org_torlaren_sysconf_section VALUES ('Session', '会话');
INSERT INTO org_torlaren_sysconf_section VALUES ('FileManager', '文件上传');

INSERT INTO org_torlaren_sysconf VALUES ('Auth', 'AppName', 'string', 'DEMO', NULL, '应用名称');
INSERT INTO org_torlaren_sysconf VALUES ('Auth', 'EnableAuthority', 'boolean', 'true', NULL, '检查权限');
INSERT INTO org_torlaren_sysconf VALUES ('Auth', 'EnableLoadMenu', 'boolean', 'true', NULL, '加载菜单');
-- Log in through the authentication server (the stand-in in stubs/authserver), falling back to
-- org_torlaren_userinfo when it says no.
INSERT INTO org_torlaren_sysconf VALUES ('Auth', 'AuthFuncsClassName', 'string', 'org.torlaren.auth.AuthFuncsUU', NULL, '认证类');
INSERT INTO org_torlaren_sysconf VALUES ('Auth', 'AuthServer', 'string', '127.0.0.1', NULL, '认证服务器地址');
INSERT INTO org_torlaren_sysconf VALUES ('Auth', 'AuthPort', 'int', '3335', NULL, '认证服务器端口');
INSERT INTO org_torlaren_sysconf VALUES ('Auth', 'AppKey', 'string', 'demo:demosecret', NULL, '应用密钥');
INSERT INTO org_torlaren_sysconf VALUES ('Session', 'Timeout', 'long', '1800', NULL, '会话超时（秒）');
INSERT INTO org_torlaren_sysconf VALUES ('FileManager', 'UploadMaxSize', 'long', '1000000', NULL, '上传文件最大字节数');
INSERT INTO org_torlaren_sysconf VALUES ('FileManager', 'UploadTempPath', 'string', '/tmp/torlaren-upload', NULL, '上传临时目录');

INSERT INTO org_torlaren_userinfo VALUES ('admin', 'admin', '管理员', '0192023a7bbd73250516f069df18b500', 'A', 'D01', 0, NULL);
INSERT INTO org_torlaren_userinfo VALUES ('user1', 'user1', '张三', '6ad14ba9986e3615423dfca256d04e3f', 'U', 'D02', 0, NULL);
INSERT INTO org_torlaren_userinfo VALUES ('guest', 'guest', '访客', 'fcf41657f02f88137a1bcf068a32c0a3', 'G', 'D02', 0, NULL);

-- Role 1 (administrator) has permissions 1, 2 and 3; role 2 (user) only 1; guest has no role.
-- Permission 3 on module "DEMO::" is the application-level one that AuthFilter checks on /admin/.
INSERT INTO org_torlaren_module_perm VALUES ('DEMO:report:', 1, 1);
INSERT INTO org_torlaren_module_perm VALUES ('DEMO:report:', 2, 2);
INSERT INTO org_torlaren_module_perm VALUES ('DEMO:admin:', 3, 1);
INSERT INTO org_torlaren_module_perm VALUES ('DEMO::', 3, 1);
INSERT INTO org_torlaren_user_role VALUES ('admin', 1);
INSERT INTO org_torlaren_user_role VALUES ('user1', 2);
INSERT INTO org_torlaren_role_perm VALUES (1, 1);
INSERT INTO org_torlaren_role_perm VALUES (1, 2);
INSERT INTO org_torlaren_role_perm VALUES (1, 3);
INSERT INTO org_torlaren_role_perm VALUES (2, 1);

INSERT INTO org_torlaren_modulegroup VALUES (1, 'DEMO', 1, 0, '报表', 'report', 99, 2);
INSERT INTO org_torlaren_modulegroup VALUES (2, 'DEMO', 1, 0, '系统管理', 'admin', 99, 1);
INSERT INTO org_torlaren_modules VALUES ('DEMO:report:list', 1, '报表查询', 1);
INSERT INTO org_torlaren_modules VALUES ('DEMO:report:edit', 1, '报表编辑', 1);
INSERT INTO org_torlaren_modules VALUES ('DEMO:admin:conf', 2, '参数设置', 1);

INSERT INTO filemanager VALUES ('test', 'org.torlaren.filemanager.TestMulti');

INSERT INTO org_torlaren_errorlist VALUES ('TORLAREN', 'gb', 0, '未知错误，请与系统管理员联系');
INSERT INTO org_torlaren_errorlist VALUES ('DEFAULT', 'gb', 8000, '用户状态未知，请重新登录');
INSERT INTO org_torlaren_errorlist VALUES ('DEFAULT', 'gb', 8001, '您还没有登录，或会话已失效');
INSERT INTO org_torlaren_errorlist VALUES ('DEFAULT', 'gb', 8002, '会话已超时，请重新登录');
INSERT INTO org_torlaren_errorlist VALUES ('DEFAULT', 'gb', 8003, '您已被强制登出');
INSERT INTO org_torlaren_errorlist VALUES ('DEFAULT', 'gb', 8004, '登录地址与当前地址不符，请重新登录');
INSERT INTO org_torlaren_errorlist VALUES ('DEFAULT', 'gb', 8005, '您的会话不属于此应用，请重新登录');
INSERT INTO org_torlaren_errorlist VALUES ('DEFAULT', 'gb', 8006, '您已经登出');
INSERT INTO org_torlaren_errorlist VALUES ('DEFAULT', 'gb', 8100, '用户名或密码错误');
INSERT INTO org_torlaren_errorlist VALUES ('DEFAULT', 'gb', 8101, '您还没有登录，无法登出');
INSERT INTO org_torlaren_errorlist VALUES ('DEFAULT', 'gb', 8200, '您没有访问此页面的权限');
INSERT INTO org_torlaren_errorlist VALUES ('DEFAULT', 'gb', 8300, '用户名或原密码错误');
INSERT INTO org_torlaren_errorlist VALUES ('DEFAULT', 'gb', 8301, '新密码不符合要求');
INSERT INTO org_torlaren_errorlist VALUES ('DEFAULT', 'gb', 8302, '修改密码失败');
INSERT INTO org_torlaren_errorlist VALUES ('DEFAULT', 'gb', 8400, '没有要保存的设置');
INSERT INTO org_torlaren_errorlist VALUES ('DEFAULT', 'gb', 8401, '保存设置失败');
