package com.lanlera.liulei.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 使用root权限的工具类，注意使用时通常是需要放到service里面去的，否则会出现 anr
 */
public class RootTool {
	private static String tag = "RootTool";

	/**
	 * 执行shell命令的方法
	 * 
	 * @param cmd
	 *            the command to run
	 * @return the output lines of the command joined with "\n"
	 */
	public static String do_exec(String cmd) {
		String result = "";
		Process process = null;
		BufferedReader br = null;
		InputStreamReader ir = null;
		try {
			process = Runtime.getRuntime().exec(cmd);
			ir = new InputStreamReader(process.getInputStream());
			br = new BufferedReader(ir);
			String line;
			while ((line = br.readLine()) != null) {
				// Lines are joined with "\n" between them, so one-line output such as getprop's
				// comes back unchanged.
				result = result.length() == 0 ? line : result + "\n" + line;
			}
			// Waits only after the output is read, so output larger than the pipe buffer cannot
			// block the command.
			process.waitFor();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (Exception e2) {
				}
			}
			if (ir != null) {
				try {
					ir.close();
				} catch (Exception e2) {
				}
			}
			if (process != null) {
				process.destroy();
			}
		}
		return result;
	}

	/**
	 * get the value of a system property
	 * 
	 * @param key
	 *            the property name
	 * @return the output of getprop for the key
	 */
	public static String getProp(String key) {
		return do_exec("getprop " + key);
	}

	/**
	 * 
	 * get the comand for mount the system file to enable read or write
	 * 
	 * @return "mount -o remount,rw /dev/block/mtdblock3/ename /system"
	 */
	public static String getMountSystemShell() {
		String result = do_exec("mount");
		// get the part before /system
		result = result.substring(0, result.lastIndexOf("/system"));

		// get the last line,which means the line before system(content after
		// the last line) and it should be the system mount info
		result = result.substring(result.lastIndexOf("\n") + 1, result.lastIndexOf(" "));

		return "mount -o remount,rw " + result + " \n";
	}

	/**
	 * run a command with root permission; a watchdog thread destroys the
	 * process if the command has not finished within 20 seconds
	 * 
	 * @param shellcomand
	 *            the command to run through su
	 * @return the exit value of su, or 1 if it could not be obtained
	 */
	public static int rootCommand(String shellcomand) {
		int value = 1;
		Process process = null;
		DataOutputStream doutputStream = null;
		try {
			// The watchdog starts before su is launched, so a hang in exec itself also falls
			// within the 20 second window.
			rootTimeOutThread rootTimeOut = new rootTimeOutThread();
			rootTimeOut.process = process;
			rootTimeOut.outputStream = doutputStream;
			rootTimeOut.isExit = false;
			rootTimeOut.start();
			process = Runtime.getRuntime().exec("su");
			// Assigned again, like the stream below, because the watchdog was handed null before su
			// existed; it reads these fields when it wakes.
			rootTimeOut.process = process;
			doutputStream = new DataOutputStream(process.getOutputStream());
			rootTimeOut.outputStream = doutputStream;
			doutputStream.writeBytes(shellcomand);
			doutputStream.writeBytes("\n");
			doutputStream.writeBytes("exit\n");
			doutputStream.flush();
			// value stays 1 if any step before this throws, so 1 means either su failed or no exit
			// code was obtained.
			value = process.waitFor();
			try {
				// tell the timeout thread the command has finished
				if (rootTimeOut != null) {
					System.out.println("notify stop rootCommand rootThread============");
					// Set only after waitFor returns, so a watchdog that wakes later leaves the
					// finished process alone.
					rootTimeOut.isExit = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			Log.d(tag, "执行root命令成功，响应码：" + value);
		} catch (Exception e) {
			Log.d(tag, "执行语句出错响应码：" + value);
			e.printStackTrace();
		} finally {
			try {
				if (doutputStream != null) {
					doutputStream.flush();
					doutputStream.close();
				}
				if (process != null) {
					process.destroy();
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}

		}
		return value;
	}

	public static Process testRootProcess=null;
	public static Runtime testRootRuntime=null;
	/**
	 * whether the phone has the root permission
	 * @return true if su exited with 0
	 * @throws Exception
	 */
	public static boolean isHaveRoot() throws Exception {
		boolean result = false;
		DataOutputStream outputStream = null;
		Timer timer=new Timer();
		final boolean[] isTimeOut = {false};
		try {
    	    TimerTask task = new TimerTask() {
    	        @Override
    	        public void run() {
    	        	isTimeOut[0] = true;
    	        	if (testRootProcess!=null) {
    					testRootProcess.destroy();
    				}
    				if (testRootRuntime!=null) {
						testRootRuntime.gc();
					}
    	        }
    	    };
    	    // After 12000 ms (12 s) the task destroys the su process so that waitFor below
    	    // returns.
    	    timer.schedule(task, 12000);
			
			testRootRuntime = Runtime.getRuntime();
			testRootProcess = testRootRuntime.exec("su");
			outputStream = new DataOutputStream(testRootProcess.getOutputStream());
			// su is given only "exit", so the exit value is 0 only when a root shell was actually
			// opened.
			outputStream.writeBytes("exit\n");
			outputStream.flush();
			int exitValue = testRootProcess.waitFor();
			// The timeout is thrown here, in the caller's thread; thrown on the Timer thread it
			// would end the app.
			if (isTimeOut[0]) {
				throw new RuntimeException("操作超时！");
			}
			Log.d(tag, "isHaveRoot exitValue：" + exitValue);
			result = (exitValue == 0 ? true : false);
		} catch (Exception e) {
			// Errors are rethrown, so the caller sees an exception rather than a false result.
			throw e;
		} finally {
			// A finished call cancels its task, so it cannot destroy a later call's su.
			timer.cancel();
			try {
				if (outputStream != null) {
					outputStream.flush();
					outputStream.close();
				}
				if (testRootProcess!=null) {
					testRootProcess.destroy();
					// The statics are cleared so a timer task firing later finds nothing to
					// destroy.
					testRootProcess=null;
				}
				if (testRootRuntime!=null) {
					testRootRuntime.gc();
					testRootRuntime=null;
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
		Log.d(tag, "是否获取root：" + result);
		return result;
	}

	/**
	 * Watchdog for rootCommand: sleeps 20 s, then destroys the process unless isExit has been set.
	 */
	private static final class rootTimeOutThread extends Thread {
		Process process = null;
		DataOutputStream outputStream = null;
		boolean isExit = false;

		@Override
		public void run() {
			try {
				Log.d(tag, "start rootTimeOutThread...");
				Thread.sleep(20000);
				if (!isExit) {
					Log.d(tag, "stop rootTimeOutThread...");
					if (outputStream != null) {
						outputStream.flush();
						outputStream.close();
						outputStream = null;
					}
					if (process != null) {
						process.destroy();
						process = null;
					}
				}
				Log.d(tag, "end rootTimeOutThread...");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
