package com.prilaren.cvc;

interface IVoiceCommanderService {
	void start(boolean isActivityVisible);
	void stop(boolean notifyActivity);
	void destroy();
	void setActivityState(boolean isVisible);
	boolean getActivityState();
	void selectContact(int index);
	void selectPhoneNumber(int index);
	void findContact(int index);
}
