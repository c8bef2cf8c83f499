/*
 * Loads database settings once, when the class first loads, from config/database.properties under
 * the server.path system property, and serves them by key with the environment name, which is
 * production only when server.env says so. A read error is logged and leaves the settings empty.
 */
package com.prilezo.activerecord.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Config {
	private static Logger log = LoggerFactory.getLogger(Config.class);
	private static Properties props = new Properties();
	private static String env = "development";
	
	static {
		final String configPath = System.getProperty("server.path", null);
		try {
			if ("production".equals(System.getProperty("server.env"))){
				env = "production";
			}
			// With server.path unset the parent is null, so the path resolves against the working
			// directory.
			File config_file = new File(configPath, "config/database.properties");
			log.info("Database using config file:{}, server env: {}", config_file.getAbsolutePath(), env);
			FileInputStream in = new FileInputStream(config_file);
			props.load(in);
			in.close();
		} catch (IOException e) {
			if (log.isErrorEnabled()) log.error("Read config file error!", e);
		}
	}

	public static String getEnvirment(){
		return env;
	}

	public static boolean isProduction(){
		return "production".equals(env);
	}

	public static String getConfig(String name) {
		// Gives null for a key absent from the file.
		return props.getProperty(name);
	}

	public static void main(String []args){
		long now = System.currentTimeMillis();
		Timestamp nowTimestamp = new Timestamp(now);
		System.out.println("o:" + nowTimestamp);
		// The long literals keep 30 days, 2,592,000,000 ms, from overflowing int.
		Timestamp laterTimestamp = new Timestamp(now + 30l * 24l * 3600l * 1000l);
		System.out.println("o:" + laterTimestamp);
	}
}
