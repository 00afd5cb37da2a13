-- Tables read and written by the library (Oracle-compatible DDL).

CREATE TABLE org_torlaren_sysconf_section (
  section_name  VARCHAR2(64) PRIMARY KEY,
  section_desc  VARCHAR2(255)
);

CREATE TABLE org_torlaren_sysconf (
  section_name  VARCHAR2(64) NOT NULL,
  item_name     VARCHAR2(64) NOT NULL,
  item_type     VARCHAR2(16) NOT NULL,
  default_value VARCHAR2(1000),
  item_value    VARCHAR2(1000),
  item_desc     VARCHAR2(255),
  PRIMARY KEY (section_name, item_name)
);

CREATE TABLE org_torlaren_session (
  sessionid     VARCHAR2(64) PRIMARY KEY,
  sessionkey    VARCHAR2(64),
  userid        VARCHAR2(64),
  username      VARCHAR2(64),
  realname      VARCHAR2(64),
  usertype      VARCHAR2(32),
  appname       VARCHAR2(64),
  deptid        VARCHAR2(32),
  status        NUMBER(10),
  memo          VARCHAR2(255),
  logintime     NUMBER(19),
  lastopertime  NUMBER(19),
  loginip       VARCHAR2(64),
  objstatus     NUMBER(10)
);

CREATE TABLE org_torlaren_userinfo (
  zjh     VARCHAR2(64) PRIMARY KEY,
  yhm     VARCHAR2(64),
  xm      VARCHAR2(64),
  mm      VARCHAR2(32),
  yhlb    VARCHAR2(32),
  deptid  VARCHAR2(32),
  status  NUMBER(10),
  memo    VARCHAR2(255)
);

CREATE TABLE org_torlaren_module_perm (
  moduleid   VARCHAR2(255) NOT NULL,
  permid     NUMBER(10) NOT NULL,
  "PRIMARY"  NUMBER(10)
);

CREATE TABLE org_torlaren_user_role (
  userid  VARCHAR2(64) NOT NULL,
  roleid  NUMBER(10) NOT NULL
);

CREATE TABLE org_torlaren_role_perm (
  roleid  NUMBER(10) NOT NULL,
  permid  NUMBER(10) NOT NULL
);

CREATE TABLE org_torlaren_modulegroup (
  modgrpid    NUMBER(10) PRIMARY KEY,
  appname     VARCHAR2(64),
  grouplevel  NUMBER(10),
  parentid    NUMBER(10),
  modgrpname  VARCHAR2(64),
  menulink    VARCHAR2(255),
  nextlevel   NUMBER(10),
  menuheight  NUMBER(10)
);

CREATE TABLE org_torlaren_modules (
  moduleid    VARCHAR2(255) PRIMARY KEY,
  modgrpid    NUMBER(10),
  modulename  VARCHAR2(64),
  ismenuitem  NUMBER(10)
);

CREATE TABLE org_torlaren_errorlist (
  module       VARCHAR2(64) NOT NULL,
  encoding     VARCHAR2(16) NOT NULL,
  errorid      NUMBER(10) NOT NULL,
  information  VARCHAR2(1000)
);

CREATE TABLE filemanager (
  id     VARCHAR2(64) PRIMARY KEY,
  class  VARCHAR2(255) NOT NULL
);
