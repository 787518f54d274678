/*
 * Exposes a broadcast-driven command channel for test automation of a Unity app: init stores the
 * context and the comma-separated Unity method names, then registers a receiver for the
 * "automation.backdoor" action. Each broadcast names a method that is dispatched to a matching
 * declared method of Backdoor first, then to the Unity "AutomationBackdoor" object. Results go to
 * logcat under the BACKDOOR_RESULT tag as a JSON-shaped line via returnData, which reads the
 * shared currentMethod. startFrameLog must run before getFrameLog, which drains the collected FPS
 * samples and resets the logging state.
 */
package com.lanrevel.androidbackdoorunity;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import github.nisrulz.easydeviceinfo.base.EasyConfigMod;
import github.nisrulz.easydeviceinfo.base.EasyCpuMod;
import github.nisrulz.easydeviceinfo.base.EasyDeviceMod;
import github.nisrulz.easydeviceinfo.base.EasyMemoryMod;
import github.nisrulz.easydeviceinfo.base.EasyNetworkMod;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Backdoor{

	// Dispatches "method" (with optional "params") to a declared method of this class or to the Unity object
	private static BroadcastReceiver mReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent mIntent)
		{

			if(Backdoor.sInstance == null){
				return;
			}

			Boolean methodInvoked = false;
			currentMethod = mIntent.getStringExtra("method");
			currentParams = mIntent.getStringExtra("params");

			// Matching uses the text after "Backdoor." in toGenericString, e.g. "systemInfo()" or
			// "returnData(java.lang.String)". Only declared methods taking no arguments or one
			// String can match, and the first match wins.
			Method[] myMethods = Backdoor.sInstance.getClass().getDeclaredMethods();

			for (Method method : myMethods) {
				String []signatureParts = method.toGenericString().split(Backdoor.sInstance.getClass().getSimpleName()+"\\.");
				if(signatureParts[signatureParts.length-1].equals(currentMethod + "(java.lang.String)") || signatureParts[signatureParts.length-1].equals(currentMethod + "()")){
					methodInvoked = true;

					try {
						// Static targets ignore the sInstance receiver; a one-argument method gets
						// params, which is null when the intent has no "params" extra.
						if(method.getParameterTypes().length == 0){
							method.invoke(Backdoor.sInstance);
						}else{
							method.invoke(Backdoor.sInstance, currentParams);
						}

					} catch (IllegalAccessException e) {
						returnData(e.getMessage());
					}catch(InvocationTargetException e){
						// The cause of an exception thrown inside the invoked method is reported,
						// not the reflective wrapper.
						returnData(String.valueOf(e.getCause()));
					}
					break;
				}
			}

			if(methodInvoked) return;

			// Unity names are checked only when no Java method matched, so a Java method shadows a
			// Unity method of the same name.
			for (String method : Backdoor.unityLibMethods) {
				if(method.equals(currentMethod)){
					methodInvoked = true;
					UnityPlayer.UnitySendMessage("AutomationBackdoor", currentMethod, currentParams);
					break;
				}
			}

			if(methodInvoked) return;

			for (String method : Backdoor.unityCustomMethods) {
				if(method.equals(currentMethod)){
					methodInvoked = true;
					UnityPlayer.UnitySendMessage("AutomationBackdoor", currentMethod, currentParams);
					break;
				}
			}

			if(methodInvoked) return;

			returnData("Method not found");

		}
	};

	private static Backdoor sInstance;

	private static String currentMethod;
	private static String currentParams;

	private static Application sApplication;
	private static Context sContext;

	public static String sClass;
	public static String sLibClass;
	private static String[] unityLibMethods;
	private static String[] unityCustomMethods;

	private static String sPrefix;

	// Frame Logs initialization
	private static FpsGetter fpsGetter = new FpsGetter();
	private static ArrayList<String> fpsData;
	private static Boolean fpsProgress = false;

	public static void init(Application sApp, Context sContext, String sLibClass, String unityLibMethods, String sClass, String unityCustomMethods){
		Backdoor.sApplication = sApp;
		Backdoor.sContext = sContext;
		Backdoor.sLibClass = sLibClass;
		// Each list is split on commas, e.g. "Tap,Swipe" gives two names; names are compared
		// exactly, with no trimming.
		Backdoor.unityLibMethods = unityLibMethods.split(",");
		Backdoor.sClass = sClass;
		Backdoor.unityCustomMethods = unityCustomMethods.split(",");

		Backdoor.sPrefix = "automation";

		String intentString = Backdoor.sPrefix + ".backdoor";

		// The receiver needs this instance to find the declared methods, so it is set before
		// registration.
		sInstance = new Backdoor();

		// Only senders holding DUMP, such as the adb shell, may call the backdoor
		Backdoor.sContext.registerReceiver(mReceiver, new IntentFilter(intentString), "android.permission.DUMP", null);


		Log.i("BACKDOOR_RESULT", "[BACKDOOR] Service Started!");
	}

	public static void returnData(String msg){
		// currentMethod is the value from the last broadcast, e.g.
		// {"method":"startFrameLog","result":"Log started!"}.
		String prefix = "{\"method\":\"" + currentMethod + "\",";
		String output;
		// Results containing "{" are embedded as JSON, everything else as a string
		if(msg.indexOf("{") > -1){
			output = prefix + "\"result\":" + msg + "}";
		}else{
			output = prefix + "\"result\":\"" + msg + "\"}";
		}

		// Logcat truncates long lines, so the output is logged in chunks of 4000 characters
		if(output.length() > 4000){
			// For 9000 characters, chunks is 2 and three lines are logged: 0–4000, 4000–8000 and
			// 8000 to the end.
			int chunks = output.length() / 4000;
			for(int i = 0; i <= chunks; i++){
				int end = (i + 1) * 4000;
				if(end >= output.length()){
					Log.i("BACKDOOR_RESULT", output.substring(i * 4000));
				}else{
					Log.i("BACKDOOR_RESULT", output.substring(i * 4000, end));
				}
			}
		}else{
			Log.i("BACKDOOR_RESULT", output);
		}
	}

	public static void systemInfo(){

		Map<String, String> data = new HashMap<String, String>();

		EasyConfigMod easyConfig = new EasyConfigMod(sContext);
		data.put("Has SD Card", String.valueOf(easyConfig.hasSdCard()));

		EasyNetworkMod easyNetwork = new EasyNetworkMod(sContext);
		data.put("IP", String.valueOf(easyNetwork.getIPv4Address()));

		EasyMemoryMod easyMemory = new EasyMemoryMod(sContext);
		data.put("Total RAM", String.valueOf(easyMemory.convertToMb(easyMemory.getTotalRAM())) + "MB");
		data.put("Available Internal Memory", String.valueOf(easyMemory.convertToMb(easyMemory.getAvailableInternalMemorySize())) + "MB");
		data.put("Available External Memory", String.valueOf(easyMemory.convertToMb(easyMemory.getAvailableExternalMemorySize())) + "MB");
		data.put("Total Internal Memory", String.valueOf(easyMemory.convertToMb(easyMemory.getTotalInternalMemorySize())) + "MB");
		data.put("Total External Memory" , String.valueOf(easyMemory.convertToMb(easyMemory.getTotalExternalMemorySize())) + "MB");


		EasyDeviceMod easyDevice = new EasyDeviceMod(sContext);

		data.put("Device Manufacturer" , easyDevice.getManufacturer());
		data.put("Device Model", easyDevice.getModel());
		data.put("OS Codename" , easyDevice.getOSCodename());
		data.put("OS Version", easyDevice.getOSVersion());
		data.put("Device" , easyDevice.getDevice());
		data.put("Hardware", easyDevice.getHardware());
		data.put("Is Device Rooted", String.valueOf(easyDevice.isDeviceRooted()));

		EasyCpuMod easyCpu = new EasyCpuMod();

		StringBuilder sb = new StringBuilder();
		for (String format : easyCpu.getSupportedABIS()){
			sb.append(format).append("\n");
		}

		// ABIs such as arm64-v8a and armeabi-v7a become "arm64-v8a,armeabi-v7a" once the trailing
		// comma is cut.
		String supportedFormats = sb.toString().replaceAll("\n", ",");
		supportedFormats = supportedFormats.substring(0, supportedFormats.length() - 1);
		data.put("CPU Formats", supportedFormats);

		returnData((new JSONObject(data)).toString());
	}

	public static void startFrameLog(){
		// fpsProgress keeps a second start from attaching another listener to the running getter.
		if(fpsProgress){
			returnData("Already logging!");
		}else{
			fpsProgress = true;
			fpsData = new ArrayList<String>();
			fpsGetter.listener(new FpsListener() {
				@Override
				public void response(double fps) {
					// "#.00" always gives two decimals, so 59.8 is stored as "59.80".
					DecimalFormat df = new DecimalFormat("#.00");
					fpsData.add(df.format(fps));
				}
			}).start();

			returnData("Log started!");
		}
	}


	public static void getFrameLog(){
		if(fpsProgress){
			fpsGetter.stop();
			// A fresh getter is created after stopping so the next startFrameLog attaches its
			// listener to a new instance.
			fpsGetter = new FpsGetter();
			String result = "";

			for (String frameResponse: fpsData) {
				result += frameResponse + " ";
			}

			// Samples are joined by single spaces, e.g. "59.80 60.00"; the trailing space is cut
			// only when there is at least one sample.
			returnData(result.isEmpty() ? result : result.substring(0, result.length() - 1));

			fpsProgress = false;
			fpsData = new ArrayList<String>();
		}else{
			returnData("FPS Logging not started! Start it with 'startFrameLog' method!");
		}
	}

}
