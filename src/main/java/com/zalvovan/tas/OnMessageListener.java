package com.zalvovan.tas;

/**
 * Handed in by the game through ExpansionLoader.initialize; the expansion calls it with each
 * message it delivers to the game.
 */
public interface OnMessageListener {
	
	/**
	 * 
	 * @param type		message type
	 * @param message	message
	 */
	void onMessage(int type, String message);
}
