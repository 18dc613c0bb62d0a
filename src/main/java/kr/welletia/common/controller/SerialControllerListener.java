/*
 * Callbacks that CC2531SerialController fires once when a serial-device button is released.
 */
package kr.welletia.common.controller;

public interface SerialControllerListener
{
	public void sendRecordSerial();
	public void sendPhotoSerial();
	public void sendTakeoffSerial();
	public void sendEmStopSerial();
}
