package com.fenteza.taglib.example;

import java.io.File;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;

/**
 * Serves examples/paging/webapp with an embedded Tomcat on 127.0.0.1 (port 8080, or the first
 * argument).
 */
public class PagingExample {

    public static Tomcat start(int port) throws Exception {
        Tomcat tomcat = new Tomcat();
        // Relative paths resolve against the working directory, so the example must run from the
        // project root.
        tomcat.setBaseDir(new File("target/tomcat").getAbsolutePath());
        tomcat.setPort(port);
        // Accepts connections on the loopback address only.
        tomcat.getConnector().setProperty("address", "127.0.0.1");
        Context context = tomcat.addWebapp("", new File("examples/paging/webapp").getAbsolutePath());
        ((StandardJarScanner) context.getJarScanner()).setScanClassPath(false);
        // the webapp loads the container's and the tags' classes from the loader that holds them
        context.setParentClassLoader(PagingExample.class.getClassLoader());
        tomcat.start();
        return tomcat;
    }

    public static void main(String[] args) throws Exception {
        // A non-numeric argument ends startup with a NumberFormatException.
        Tomcat tomcat = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        // getLocalPort reports the port actually bound, which differs from the argument when that
        // was 0.
        System.out.println("serving http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/");
        // Blocks until the server receives its shutdown command.
        tomcat.getServer().await();
    }
}
