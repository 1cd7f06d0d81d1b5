/*
 * Loads the node's Typesafe configuration once, when the class is first used, and serves values
 * from it through static getters. init picks a source by checking files relative to the working
 * directory: the classpath application.conf when one of three application.conf files exists,
 * otherwise clustercommon.conf joined with local.conf or with the file named by the ENV variable.
 * The getters split a dotted key into a top-level section and a path inside it, and the URL
 * helpers build akka.tcp addresses from cluster name, host and port.
 */
package com.pelridor.rms.node.common;

import akka.actor.ActorSystem;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.io.File;

import org.apache.commons.io.FileUtils;

public class NodeConfig {

    private static Config config;

    static {
        init();
    }

    private static void init(){

        try {

            String appPath = "";
            // The last matching entry wins, and listFiles gives no fixed order; the absolute path
            // includes the working directory itself, so a working directory named rms-node makes
            // every entry match.
            for( File file : new File(".").listFiles() ) {
                if( (file.getAbsolutePath().contains("rms") && file.getAbsolutePath().contains("node")) || (file.getAbsolutePath().contains("rms") && file.getAbsolutePath().contains("client"))) {
                    appPath = file.getAbsolutePath();
                }
            }
            // With no match appPath stays empty and confPath becomes /conf/.
            String confPath = (appPath + "/conf/").replace("?","");
            System.out.println(confPath);
            // ConfigFactory.load reads application.conf from the classpath rather than the path
            // checked, so these checks only choose the branch.
            if( new File("src/main/resources/application.conf").exists() ){
                config = ConfigFactory.load();
            } else if(new File("conf/application.conf").exists()) {
                config = ConfigFactory.load();
            } else if ( new File("src/main/resources/clustercommon.conf").exists() && new File("src/main/resources/local.conf").exists() ){
                // The files are joined as text before parsing, so keys in the second file override
                // the same keys in clustercommon.conf, and resolve fills substitutions across
                // both.
                config = ConfigFactory.parseString(FileUtils.readFileToString(new File("src/main/resources/clustercommon.conf")) + FileUtils.readFileToString(new File("src/main/resources/local.conf"))).resolve();
            } else if ( new File(confPath + "application.conf").exists()  ){
                config = ConfigFactory.load();
            } else {
                config = ConfigFactory.parseString(FileUtils.readFileToString(new File(confPath+"clustercommon.conf"))+ FileUtils.readFileToString(new File(confPath+System.getenv("ENV")+".conf"))).resolve();
            }

        } catch(Exception e){
            // Thrown from the static initializer, so it surfaces as ExceptionInInitializerError
            // and later uses of the class throw NoClassDefFoundError.
            throw new IllegalStateException("Node configuration could not be loaded", e);
        }
    }



    /**
     * Splits at dots: clustering.worker.host gives section clustering and path worker.host. A key
     * with no dot leaves relativePath empty and substring throws StringIndexOutOfBoundsException.
     */
    public static String getString(final String key){

        String section = key.split("\\.")[0];
        String relativePath= "";
        for( int i = 1 ; i < key.split("\\.").length ; i++){
            relativePath = relativePath+key.split("\\.")[i]+".";
        }
        String path = relativePath.substring(0,relativePath.length() -1);
        return config.getConfig(section).getString(path);
    }

    /**
     * Parses the value read as a string, so 5000 works but 5s throws NumberFormatException.
     */
    public static long getLong(final String key){

        String section = key.split("\\.")[0];
        String relativePath= "";
        for( int i = 1 ; i < key.split("\\.").length ; i++){
            relativePath = relativePath+key.split("\\.")[i]+".";
        }
        String path = relativePath.substring(0,relativePath.length() -1);
        return Long.parseLong(config.getConfig(section).getString(path));
    }

    public static Config getConfig(){  return config;   }

    public static String seedUrl(){
        return "akka.tcp://"+getString("clustering.cluster.name")+"@"+getString("clustering.seed.host")+":"+getString("clustering.seed.port");
    }

    public static String workerUrl(){
        return "akka.tcp://"+getString("clustering.cluster.name")+"@"+getString("clustering.worker.host")+":"+getString("clustering.worker.port");
    }

    /**
     * Uses the address the given system is bound to rather than config; get throws when that
     * address has no host or port.
     */
    public static String workerUrl(ActorSystem system){
        System.out.println("WORKER URL -- akka.tcp://"+system.name()+"@"+system.provider().getDefaultAddress().host().get()+":"+system.provider().getDefaultAddress().port().get());
        return "akka.tcp://"+system.name()+"@"+system.provider().getDefaultAddress().host().get()+":"+system.provider().getDefaultAddress().port().get();
    }
}
