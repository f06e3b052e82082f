/*
 * Two recording states; CameraVideo puts the constant's name in its record status text, which the
 * tests read as STOPPED or PLAYING.
 */
package net.garvitia.ipc;

/** The record status that CameraVideo shows. */
public enum RECORD_STATUS {
	STOPPED, PLAYING
}
