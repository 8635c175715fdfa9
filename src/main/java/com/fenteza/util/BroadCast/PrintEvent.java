/*
 * Test event that carries one string; main sends a single event holding the first argument, or
 * "Hello World" when there is none, to the server configured for the client.
 */
package com.fenteza.util.BroadCast;

/**
 *  
 *  本程序用于测试BroadCast Event，用法如下：（以Linux下的用法为例）
 *  1、编译所有的java程序
 *  2、设置好CLASSPATH
 *  3、在承担BroadCast Server的机器上启动java com.fenteza.util.BroadCast.BroadCastServer
 *  
 *  这个程序就会被调用，在后台循环等待Event到来
 *  4、在另外的机器上运行java com.fenteza.util.BroadCast.PrintEvent
 *  
 *  5、这样PrintEvent会被触发到，PrintEvent会发送一个PrintEvent给Server，Server再讲这个Event
 *     转发给注册的PrintListener
 *  
 *  6、如果出现任何问题，请参考bcserver.prop和bcserver.xml两个配置文件，确保LISTEN和SEND是
 *     一对应的
 */


public class PrintEvent extends BroadCastEvent {
	String Content;
	
	public void setMessage(String	MyStr) {
		Content = MyStr;
	}
	
	/**
	 * The encode argument is not used, and the stored text is returned unchanged.
	 */
	public String getMessage(String	encode) {
		return Content;
	}
	
	public static void main(String[]args)	{
	
		String m = "Hello World";
		
		if (args.length != 0)	{
			m = args[0];
		}
		PrintEvent p = new PrintEvent();
		p.setMessage(m);
	
		BroadCastManager bcm = BroadCastManager.getInstance();
		BroadCastClient bcc = bcm.getClient();
		bcc.send(p);
	}
}
