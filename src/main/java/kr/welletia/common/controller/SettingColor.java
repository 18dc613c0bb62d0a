/*
 * Holds four RGB colours, an eye and an arm colour for flight and for drive. Each is a ColorRGB
 * that converts to and from a packed ARGB int.
 */
package kr.welletia.common.controller;

public class SettingColor {
	public class ColorRGB {
		public int red;
		public int green;
		public int blue;
		
		public ColorRGB() {
			init();
		}

		public void init() {
			red = 0;
			green = 0;
			blue = 0;
		}
		
		/**
		 * Keeps the low byte of each channel and drops alpha: 0xFFFF0000 gives red 255, green 0
		 * and blue 0.
		 */
		public void parse (int color) {
			red = (color >> 16)  & 0x000000FF;
			green = (color >> 8) & 0x000000FF;
			blue = (color)       & 0x000000FF;
		}
		
		public void copy (ColorRGB color) {
			red = color.red;
			green = color.green;
			blue = color.blue;
		}
		
		/**
		 * Always sets alpha to 0xFF, so parse followed by toInt returns any opaque colour
		 * unchanged; channels are assumed to be 0..255.
		 */
		public int toInt () {
			return 0xFF000000 | red << 16 | green << 8 | blue;
		}
	}
	
	public ColorRGB flightEye;
	public ColorRGB flightArm;
	public ColorRGB driveEye;
	public ColorRGB driveArm;
	
	/**
	 * Leaves every colour black. init resets them to black and then makes both arm colours red.
	 */
	public SettingColor() {
		flightEye = new ColorRGB();
		flightArm = new ColorRGB();
		driveEye = new ColorRGB();
		driveArm = new ColorRGB();
	}
	
	/**
	 * Copies channel values into new ColorRGB objects, so later edits to the copy leave origin
	 * unchanged.
	 */
	public SettingColor(SettingColor origin) {
		flightEye = new ColorRGB();
		flightArm = new ColorRGB();
		driveEye = new ColorRGB();
		driveArm = new ColorRGB();
		
		flightEye.copy(origin.flightEye); 
		flightArm.copy(origin.flightArm); 
		driveEye.copy(origin.driveEye); 
		driveArm.copy(origin.driveArm);
	}
	
	public void init() {
		flightEye.init();
		flightArm.init();
		driveEye.init();
		driveArm.init();
		
		flightArm.red = 0xFF;
		driveArm.red = 0xFF;
	}
}
