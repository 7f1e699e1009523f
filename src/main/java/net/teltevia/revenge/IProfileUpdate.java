/*
 * Declares a callback that reports a profile update's result or its failure.
 */
package net.teltevia.revenge;

public interface IProfileUpdate {
	
	interface OnProfileUpdateListener 
	{

		void onResponse(Integer gameState, String notifyLocOn, String colorProfileChanged, String prevColorProfileChanged);

		void onFail();

	}

}
