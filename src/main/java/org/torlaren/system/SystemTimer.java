package org.torlaren.system;

import java.util.Date;
import java.util.Hashtable;
import java.util.Timer;

/**
 * Wraps one shared java.util.Timer and keeps scheduled tasks by id, so each id can be scheduled at
 * most once.
 */
public class SystemTimer
{
	/**
	 * Timer and task list are static, so every SystemTimer instance shares them.
	 */
	private static Timer timer = null;
	private static Hashtable tasklist = new Hashtable();
	/**
	 * Creates a timer.
	 */
	public SystemTimer()
	{
		
	}

	/**
	 * Creates a timer and specifies whether the associated timer task
	 * threads should run as daemons.
	 *
	 */
	public SystemTimer(boolean isDaemon)
	{
		// Replaces the shared timer for all instances; tasks already scheduled keep running on the
		// previous timer.
		timer = new Timer(isDaemon);
	}

	private Timer getTimer()
	{
		// Created lazily as a non-daemon Timer, whose thread keeps the JVM running until
		// cancelled.
		if(timer==null)
			timer = new Timer();
		return timer;
	}

	public NamedTimerTask getTimerTask(String task_id)
	{
		return (NamedTimerTask)tasklist.get(task_id);
	}
	
	protected void addTimerTask(NamedTimerTask task)
	{
		tasklist.put(task.getID(),task);
	}

	/**
	 * Terminates all scheduled tasks and discards all scheduled tasks.
	 */
	public synchronized void cancel()
	{
		// A cancelled Timer rejects further scheduling with IllegalStateException, and the task
		// list is not cleared, so every recorded id stays taken.
		getTimer().cancel();
	}

	/** Terminates a scheduled task by id
    */
	public synchronized void cancel(String task_id)
	{
		NamedTimerTask task = this.getTimerTask(task_id);
		if(task!=null)
		{
			// The id stays in the task list, so a task with that id can never be scheduled again.
			task.cancel();
		}
	}

	/**
	 * Schedules the specified task for execution after the specified delay.
	 *
	 * @param task task to be scheduled.
	 * @param delay delay in milliseconds before task is to be executed.
	 * @throws IllegalStateException if task was already scheduled or
	 *         cancelled, timer was cancelled, or timer thread terminated.
	 * @throws IllegalArgumentException if delay is negative, or
	 *         delay + System.currentTimeMillis() is negative.
	 */
	public void schedule(NamedTimerTask task, long delay)
	   throws IllegalArgumentException, IllegalStateException
	{
		// The id is checked before scheduling, and recorded only after Timer accepts the task, so
		// a rejected task leaves its id free.
		NamedTimerTask t = getTimerTask(task.getID());
		if(t!=null)
			throw new IllegalStateException("Timertask has alreay scheduled");
		getTimer().schedule(task,delay);
		addTimerTask(task);
	}
	
	/**
	 * Schedules the specified task for execution at the specified time.
	 *
	 * @param task task to be scheduled.
	 * @param time time at which task is to be executed.
	 * @throws IllegalStateException if task was already scheduled or
	 *         cancelled, timer was cancelled, or timer thread terminated.
	 * @throws IllegalArgumentException if time.getTime() is negative.
	 */
	public void schedule(NamedTimerTask task, Date time)
		 throws IllegalArgumentException, IllegalStateException
	{
		// Same id check and order as the delay variant.
		NamedTimerTask t = getTimerTask(task.getID());
		if(t!=null)
			throw new IllegalStateException("Timertask has alreay scheduled");
		getTimer().schedule(task,time);
		addTimerTask(task);
	}
	
	/**
	 * Schedules the specified task for repeated fixed-delay execution,
	 * beginning after the specified delay.  Subsequent executions take place
	 * at approximately regular intervals separated by the specified period.
	 *
	 * @param task task to be scheduled.
	 * @param delay delay in milliseconds before task is to be executed.
	 * @param period time in milliseconds between successive task executions.
	 * @throws IllegalStateException if task was already scheduled or
	 *         cancelled, timer was cancelled, or timer thread terminated.
	 * @throws IllegalArgumentException if delay is negative, or
	 *         delay + System.currentTimeMillis() is negative;
	 * 		  or if period is non-positive.
	 */
	public synchronized void schedule(NamedTimerTask task, long delay, long period)
		throws IllegalArgumentException, IllegalStateException
	{
		// Same id check and order as the other schedule methods.
		NamedTimerTask t = getTimerTask(task.getID());
		if(t!=null)
			throw new IllegalStateException("Timertask has alreay scheduled");
		getTimer().schedule(task,delay,period);
		addTimerTask(task);
	}

	/**
	 * Schedules the specified task for repeated fixed-delay execution,
	 * beginning at the specified time.
	 *
	 * @param task task to be scheduled.
	 * @param time First time at which task is to be executed.
	 * @param period time in milliseconds between successive task executions.
	 * @throws IllegalStateException if task was already scheduled or
	 *         cancelled, timer was cancelled, or timer thread terminated.
	 * @throws IllegalArgumentException if time.getTime() is negative;
	 * 		  or if period is non-positive.
	 */
	public synchronized void schedule(NamedTimerTask task, Date time, long period)
		throws IllegalArgumentException, IllegalStateException
	{
		NamedTimerTask t = getTimerTask(task.getID());
		if(t!=null)
			throw new IllegalStateException("Timertask has alreay scheduled");
		getTimer().schedule(task,time,period);
		addTimerTask(task);
	}
	
	/**
	 * Schedules the specified task for repeated fixed-rate execution,
	 * beginning after the specified delay.  Subsequent executions take place
	 * at approximately regular intervals, separated by the specified period.
	 *
	 * @param task task to be scheduled.
	 * @param delay delay in milliseconds before task is to be executed.
	 * @param period time in milliseconds between successive task executions.
	 * @throws IllegalStateException if task was already scheduled or
	 *         cancelled, timer was cancelled, or timer thread terminated.
	 * @throws IllegalArgumentException if delay is negative, or
	 *         delay + System.currentTimeMillis() is negative;
	 * 		  or if period is non-positive.
	 */
	public synchronized void scheduleAtFixedRate(NamedTimerTask task, long delay, long period)
			 throws IllegalArgumentException, IllegalStateException
	{
		// Fixed-rate runs catch up after delays; the id check matches the schedule methods.
		NamedTimerTask t = getTimerTask(task.getID());
		if(t!=null)
			throw new IllegalStateException("Timertask has alreay scheduled");
		getTimer().scheduleAtFixedRate(task,delay,period);
		addTimerTask(task);
	}

	/**
	 * Schedules the specified task for repeated fixed-rate execution,
	 * beginning at the specified time.
	 *
	 * @param task task to be scheduled.
	 * @param time First time at which task is to be executed.
	 * @param period time in milliseconds between successive task executions.
	 * @throws IllegalStateException if task was already scheduled or
	 *         cancelled, timer was cancelled, or timer thread terminated.
	 * @throws IllegalArgumentException if time.getTime() is negative;
	 * 		  or if period is non-positive.
	 */
	public synchronized void scheduleAtFixedRate(NamedTimerTask task, Date time, long period)
			 throws IllegalArgumentException, IllegalStateException
	{
		NamedTimerTask t = getTimerTask(task.getID());
		if(t!=null)
			throw new IllegalStateException("Timertask has alreay scheduled");
		getTimer().scheduleAtFixedRate(task,time,period);
		addTimerTask(task);
	}
}
