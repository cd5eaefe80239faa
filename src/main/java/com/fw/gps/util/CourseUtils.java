/*
 * Maps a heading in degrees to a compass label string resource or to a rotated marker drawable.
 * Both methods split the circle into eight 45-degree sectors centred on 0, 45, and so on up to
 * 315, with 0 and anything above 337.5 treated as north. The icon method first picks an offline,
 * driving or online set from the device status.
 */
package com.fw.gps.util;

import com.fw.whze.R;

public class CourseUtils {
	/**
	 * The int heading is compared against half-degree bounds, so 22 gives N and 23 gives EN; 300
	 * matches no bounded branch and falls to the final else, WN.
	 */
	public static int getCourseTextRes(int toCourse) {            
        int nameRes;  
        
        if (toCourse >= 0 && toCourse <= 22.5) {  
            nameRes = R.string.course_N;  
        } else if (toCourse > 22.5 && toCourse <= 67.5) {  
        	nameRes = R.string.course_EN;    
        } else if (toCourse > 67.5 && toCourse <= 112.5) {  
        	nameRes = R.string.course_E;   
        } else if (toCourse > 112.5 && toCourse <= 157.5) {  
        	nameRes = R.string.course_ES;   
        } else if (toCourse > 157.5 && toCourse <= 202.5) {  
        	nameRes = R.string.course_S;   
        } else if (toCourse > 202.5 && toCourse <= 247.5) {  
        	nameRes = R.string.course_WS;   
        } else if (toCourse > 247.5 & toCourse <= 292.5) {   
        	nameRes = R.string.course_W;  
        } else if (toCourse > 337.5) {  
        	nameRes = R.string.course_N;  
        } else {  
        	nameRes = R.string.course_WN;  
        }   
        
        return nameRes;        
	}

	public static int getCourseIconRes(int toCourse, int deviceStatus) {
		int iconRes;		
		// Statuses 3, 0 and 4 share the offline set; 1 uses the driving set; any other value uses
		// the online set.
		if (deviceStatus == 3 || deviceStatus == 0 || deviceStatus == 4) {
	        // Uses the same sector bounds as getCourseTextRes; for example, 90 lands in 67.5 to
	        // 112.5 and gives offline_90.
	        if (toCourse >= 0 && toCourse <= 22.5) {  
	            iconRes = R.drawable.offline_0;  
	        } else if (toCourse > 22.5 && toCourse <= 67.5) {  
	        	iconRes = R.drawable.offline_45;    
	        } else if (toCourse > 67.5 && toCourse <= 112.5) {  
	        	iconRes = R.drawable.offline_90;    
	        } else if (toCourse > 112.5 && toCourse <= 157.5) {  
	        	iconRes = R.drawable.offline_135;    
	        } else if (toCourse > 157.5 && toCourse <= 202.5) {  
	        	iconRes = R.drawable.offline_180;    
	        } else if (toCourse > 202.5 && toCourse <= 247.5) {  
	        	iconRes = R.drawable.offline_225;    
	        } else if (toCourse > 247.5 & toCourse <= 292.5) {   
	        	iconRes = R.drawable.offline_270;    
	        } else if (toCourse > 337.5) {  
	        	iconRes = R.drawable.offline_0;    
	        } else {  
	        	iconRes = R.drawable.offline_315;    
	        }   	 			
		} else {
			if (deviceStatus == 1) {
		        // For example, status 1 with heading 350 is above 337.5 and gives driving_0.
		        if (toCourse >= 0 && toCourse <= 22.5) {   
		            iconRes = R.drawable.driving_0;   
		        } else if (toCourse > 22.5 && toCourse <= 67.5) {  
		        	iconRes = R.drawable.driving_45;     
		        } else if (toCourse > 67.5 && toCourse <= 112.5) {  
		        	iconRes = R.drawable.driving_90;     
		        } else if (toCourse > 112.5 && toCourse <= 157.5) {  
		        	iconRes = R.drawable.driving_135;     
		        } else if (toCourse > 157.5 && toCourse <= 202.5) {  
		        	iconRes = R.drawable.driving_180;     
		        } else if (toCourse > 202.5 && toCourse <= 247.5) {  
		        	iconRes = R.drawable.driving_225;     
		        } else if (toCourse > 247.5 & toCourse <= 292.5) {   
		        	iconRes = R.drawable.driving_270;     
		        } else if (toCourse > 337.5) {  
		        	iconRes = R.drawable.driving_0;     
		        } else {  
		        	iconRes = R.drawable.driving_315;     
		        } 
			} else {
		        // For example, status 2 with heading 300 falls to the else and gives online_315.
		        if (toCourse >= 0 && toCourse <= 22.5) {   
		            iconRes = R.drawable.online_0;    
		        } else if (toCourse > 22.5 && toCourse <= 67.5) {  
		        	iconRes = R.drawable.online_45;      
		        } else if (toCourse > 67.5 && toCourse <= 112.5) {  
		        	iconRes = R.drawable.online_90;      
		        } else if (toCourse > 112.5 && toCourse <= 157.5) {  
		        	iconRes = R.drawable.online_135;      
		        } else if (toCourse > 157.5 && toCourse <= 202.5) {  
		        	iconRes = R.drawable.online_180;      
		        } else if (toCourse > 202.5 && toCourse <= 247.5) {  
		        	iconRes = R.drawable.online_225;      
		        } else if (toCourse > 247.5 & toCourse <= 292.5) {   
		        	iconRes = R.drawable.online_270;      
		        } else if (toCourse > 337.5) {  
		        	iconRes = R.drawable.online_0;      
		        } else {  
		        	iconRes = R.drawable.online_315;      
		        } 
			}
		}
		
		return iconRes;
	}

}
