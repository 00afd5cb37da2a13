/*
 * Periodic task that makes a SessionTableDB expire and purge idle sessions; that table's own
 * initialisation creates and schedules it.
 */
package org.torlaren.auth;

import org.torlaren.system.NamedTimerTask;

/**
 * 定期检查并清除session表的任务
 */
class SessionTimer extends NamedTimerTask
{
    /** 最大容忍的误差，毫秒数，如果实际执行时间比计划超出这么多，
     * 则不按照这个计划执行。 */
    private final static long MAX_TARDINESS = 30 * 1000;
    /** 维护用户会话表的类 */
    private SessionTableDB sessionTable = null;

    /**
     * 构造函数
     * @param v SessionTableDB 要定期清理的session表
     */
    public SessionTimer(SessionTableDB v)
    {
        sessionTable = v;
    }

    /**
     * NamedTimerTask的标准方法，自动由定时器启动
     */
    public void run()
    {
        // 如果实际执行时间比计划超出太多，则跳过这次执行
        if (System.currentTimeMillis() - scheduledExecutionTime()
                >= MAX_TARDINESS) {
            // A run starting 30 seconds or more after its scheduled time is skipped; the next run
            // catches up, since clearSessions works from the current time.
            return;
        }
        if (sessionTable != null) {
            sessionTable.clearSessions();
        }
    }
}
