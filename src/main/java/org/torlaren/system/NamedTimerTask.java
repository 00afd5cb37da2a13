/*
 * Timer task carrying a string id; SystemTimer keys scheduled tasks by it.
 */
package org.torlaren.system;

import java.util.TimerTask;

//需要添加定时器的类需要继承这个类并制定唯一的id
public abstract class NamedTimerTask extends TimerTask
{	
	String timer_id;

	public String getID()
	{
		return(timer_id);
	}

	public void setID(String id)
	{
		timer_id = id;
	}
}
