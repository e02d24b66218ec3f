/*
 * Callbacks between the registration screen and its host: readiness with a controller, back
 * navigation, the registration request, and its success or failure.
 */
package com.miverel.module.registration;

import java.io.Serializable;

public interface RegistrationListener extends Serializable {
	void activityIsReady(RegistrationController controller);

	void onBackPressed();

	void register(String phone, String serialNumber);

	void registrationSucceed(String serverAddress, String serialNumber, String phoneNumber, String uuid);

	void registrationFailed(String errorMessage);
}
