/*
 * A TimerTask whose run does nothing, so scheduling it has no effect.
 */
package com.cybelio.tqccloud.utils;

import java.util.TimerTask;

public class MyTimerTask extends TimerTask {

	@Override
	public void run() {
	}
}
