/*
 * Stateless static helpers for power-of-two sizing, reading a stream into text, checking
 * connectivity and reading the last known device location.
 */
package com.lorredor.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Utils {
	 // rounds up to the next power of two
	 public static int pow2(int x) {
		// x of 1 or less, including zero and negatives, returns 1.
		int pow = 1;

		if (x > 1) {
			int input = x;
			int remainderSum = 0;

			pow = 0;
			// Counts halvings and whether any odd remainder was dropped: x=5 goes 5,2,1 with
			// remainderSum 1 and pow 2, bumped to 3, giving 8; x=4 has no remainder, pow 2, giving
			// exactly 4.
			while (input != 1) {
				remainderSum += input % 2;
				input = input / 2;
				pow += 1;
			}
			if (remainderSum > 0) {
				pow = pow + 1;
			}
			pow = (int) Math.pow(2, pow);
			LogUtility.LOGI("chenfei", "the result is " + pow);
		}

		return pow;
	}
	 
	 public static String getString(InputStream in)
		{
			String retStr=null;
			if(in==null) return retStr;
			
			try {
				InputStreamReader inStream=new InputStreamReader(in);
				BufferedReader bufRead=new BufferedReader(inStream);
				StringBuffer strBuffer=new StringBuffer();
				while(true)
				{
					String line=bufRead.readLine();
					if(line==null)
					{
						break;
					}
					strBuffer.append(line);
					// Each line is followed by two newlines, so "a\nb" becomes "a\n\nb\n\n".
					strBuffer.append("\n\n");
				}
				bufRead.close();
				retStr=strBuffer.toString();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Null for a null stream or a read failure; a non-null stream is closed in every case.
			return retStr;
		}
	 public static boolean isNetworkAvaliable(Context context) { 
			ConnectivityManager connectivity = (ConnectivityManager) context 
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			// Only mobile and Wi-Fi are checked; true as soon as either reports connected.
			NetworkInfo info = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE); 

			if (info != null && info.isConnected()) { 
				return true;
			}

			info = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (info != null && info.isConnected()) { 
				return true;
			}

			return false;
		}
		
		public static double[] getLocation(Context context)
		{
		 // Longitude goes at index 0 and latitude at index 1.
		 double[] loc =new double[2];
		LocationManager loManager= (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Uses the cached GPS fix first, then the network provider's; null when neither is enabled
		// or has a cached fix, and no fresh fix is requested.
		if(loManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
		{
			Location l=loManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if(l!=null)
			{
				loc[0]=l.getLongitude();
				loc[1]=l.getLatitude();
				return loc;
			}
		}
		if(loManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
		{
			Location l=loManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if(l!=null)
			{
				loc[0]=l.getLongitude();
				loc[1]=l.getLatitude();
			return loc;
		 }
		}
		return null;
	}
}
