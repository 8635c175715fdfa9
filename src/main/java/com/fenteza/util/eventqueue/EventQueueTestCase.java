/*
 * Load driver for EventQueue. main starts a queue that logs info to System.out and registers
 * 100000 Listener instances under generated slash-joined ids. It then waits and starts MyThread,
 * which adds an event roughly every 200 ms. Listener sleeps up to half a second per call to make
 * handlers slow.
 */
package com.fenteza.util.eventqueue;

import com.fenteza.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class EventQueueTestCase {
    
	/**
	 * Keeping every Listener here keeps it strongly reachable. EventQueue holds only weak
	 * references, so listeners missing from this list could be collected and dropped.
	 */
	public static List listeners = new ArrayList();
	
	/**
	 * Segments used to build both listener ids and event ids, so the two share prefixes.
	 */
	public static String[] foldername = {
		"my_mms",
		"my_picture",
		"my_ringtone",
		"my_text",
		"f_48934398534",
		"f_43895904359",
		"f_45945334598",
		"f_09453948294",
		"f_10486739458",
		"f_43829467349",
		"f_19045956934",
		"f_89458284586",
		"f_10398575473",
		"f_74839392293",
		"f_94388548569",
		"f_19658568286",
		"f_08457948653",
		"f_23459549049",
		"f_97545856843",
		"f_12435466549",
		"f_01948586583",
		"f_10949585849",
		"f_65856934868",
		"f_76543456777",
		"f_98666545467",
		"f_13458643345",
		"f_98776788877",
		"f_12334432212",
		"f_17593658369",
		"f_45346754987",
		"f_98498448434",
		"f_56776787567",
		"f_93485862345",
		"f_13059567309",
		"f_52945768493",
		"f_35456276644",
	};
	
	public static void main(String[] args) throws Exception {

		EventQueue eq = new EventQueue();
		eq.setLog(System.out, false, true);
		eq.start();
		
		Thread.sleep(1000);
		
		System.out.println("add listener ... ");
		long startTime = System.currentTimeMillis();
		for(int i=0; i<5000; i++) {
		    StringBuffer sb = new StringBuffer();
		    sb.append("13900000");
		    sb.append(StringUtils.randomIntegerString(3));
		    // The builder is not reset across j, so each of the 20 listeners for one number gets
		    // an id extending the previous one by 0 to 4 segments. With prefix matching, an event
		    // on a long path can reach several of them.
		    for(int j=0; j<20; j++) {
		        int y = (int)(Math.random() * 5);
		        for(int x=0; x<y; x++) {
		            int k = (int)(Math.random() * foldername.length);
		            sb.append("/");
		            sb.append(foldername[k]);
		        }
		        Listener l = new Listener();
		        eq.register(sb.toString(), l);
		        listeners.add(l);
		    }
		}
		System.out.println("add listener done. cost " + (System.currentTimeMillis()-startTime));
		Thread.sleep(20000);
		System.out.println("start my thread ...");
		MyThread mt = new MyThread(200, eq);
		mt.start();
	}

	public static class Listener implements EventListener {
		public void handleEvent(String id, Event e) {
			// Sleeps 0 to 499 ms per call.
			long l = (long)(Math.random() * 500);
			try { Thread.sleep(l); }catch(Exception ex){}
			System.out.println("[in-handle-event] [sleep-" + l + "] [" + id + "] [" + e.getId() + "] [" + e.getObject() + "]");
		}
	}

	public static class MyThread extends Thread {
        EventQueue eq;
        long step;
        Random r = new Random();
		int k=0;
        public MyThread(long step, EventQueue eq) {
            super("");
            this.eq = eq;
            this.step = step;
        }
        public void run() {
            while(true) {
                try { sleep(step); }catch(Exception e){}
                String id = "13900000" + StringUtils.randomIntegerString(3);
                // p in 0..9 sets both the segment count and the priority. For example, p=3 gives
                // three segments and priority 3, while p=0 gives a bare number that Event clamps
                // to priority 1.
                int p = r.nextInt(10);
                for(int x=0; x<p; x++) {
                    int kk = (int)(Math.random() * foldername.length);
                    id = id + "/" + foldername[kk];
                }
				k++;
                eq.add(new Event(id, p, "this is [" + k + "]th event."));
            }
        }
    }
}
