package com.welvaren.net;

import java.util.Observable;
import java.util.Observer;

/**
 * 观察者类，将收到的通知转交给Ssjjsy
 * 
 */
class UpdateObserver implements Observer {
	/**
	 * Every notification is passed on to Welvaren; the Observable that sent it is not used.
	 */
	public void update(Observable observable, Object data) {
		Welvaren.dispatchNotify(data);
	}
}
