package com.miverel.neoappserver;

import android.content.Context;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.miverel.neoappserver.common.WebServiceReceiver;
import com.miverel.neoappserver.models.LicenceInformation;
import com.miverel.neoappserver.models.ServerInformation;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Ce n'est pas une application à proprement dite mais un driver qui permet de communiquer avec le serveur 
 * pour récupérer les informations nécessaires à la communication Mumble
 * Il suffit juste d'initialiser les paramètres appropriés et de faire appel aux différentes fonctions qui communique avec le serveur.
 */
public class NeoAppServer {

	// variable private de type NeoAppServer
	private static NeoAppServer mInstance;
	
	// variable de classe TAG
	private static final String TAG = NeoAppServer.class.getSimpleName();
	
	// Contexte de l'application
	// variable de classe Contexte
	private Context mContext;
	
	// l'adress du serveur
	private String mServerAddress;
	/**
	 * Sent as sIMEI or sImei by the device requests. It stays empty until setImei or
	 * askForServerAddress stores a value.
	 */
	private String mUuid;		
	private String mSerialNumber;
	/**
	 * Only askForLicence changes this. It stays LICENCE_NOT_AVAILABLE until a licence answer
	 * arrives.
	 */
	private int mLicenceStatus;  // Access to application, default: forbidden
	
	private String mAppAlias;
	
	// créer une nouvelle instance de type NeoAppServer par défaut si l'instance n'existe pas
	public static NeoAppServer getInstance(Context pContext) {
		// The first Context passed here is kept for the life of the instance. Later calls return
		// the same object and ignore their argument.
		if (mInstance == null) {
			mInstance = new NeoAppServer(pContext);
		}
		return mInstance;
	}
	
	// constructeur de mon NeoAppServer
	public NeoAppServer(Context pContext) {
		// initialisade propriétés
		mContext = pContext;
		// l'adresse du serveur est vide par défaut
		mServerAddress = "";
		// l'uuid est vide par défaut
		mUuid = "";
		mSerialNumber = "";
		// fermer la porte de l'application
		mLicenceStatus = LICENCE_NOT_AVAILABLE;
		// le nom de l'application
		mAppAlias = PRODUCT_NAME;
	}

	// Par exemple je cree mon objet NeoAppServer pour aller enregistrer une application comme NeoLight.
	// le driver va s'enregister aupres du serveur sur l'application AppAlias
	public NeoAppServer(Context pContext, String pServerAddress, String appAlias) {
		// initialisade propriétés
		mContext = pContext;
		// l'adresse du serveur
		mServerAddress = pServerAddress;
		// l'uuid est vide par défaut
		mUuid = "";
		mSerialNumber = "";
		// fermer la porte de l'application
		mLicenceStatus = LICENCE_NOT_AVAILABLE;
		// le nom de l'application
		mAppAlias = appAlias;
	}
		
	// fonction retournant le contexte de l'application
	public Context getContext() {
		return mContext;
	}
	
	// fonction positionnant le contexte de l'application
	public void setContext(Context pContext) {
		mContext = pContext;
	}

	// fonction retournant le nom du serveur
	public String getServerAddress() {
		return mServerAddress;
	}
	
	// fonction positionnant la chaine contenant l'adresse du serveur
	public void setServerAddress(String pServerAddress) {
		this.mServerAddress = pServerAddress;
	}
	
	// fonction retournant la chaine contenant l'imei du téléphone
	public String getImei() {
		return mUuid;
	}

	// set the local Uuid
	public void setImei(String pUuid) {
		mUuid = pUuid;
	}

	// fonction retournant la chaine contenant le Serial du Multi Tenant
	public String getSerialNumber() {
		return mSerialNumber;
	}
	
	// fonction positionnant le numéro de Serial du Multi Tenant
	public void setSerialNumber(String pSerialNumber) {
		this.mSerialNumber = pSerialNumber;
	}
	
	// fonction retournant le status de la licene 
	public int getLicenceStatus() {
		return mLicenceStatus;
	}

	// fonction retournant le nom de l'application
	public String getAppAlias() {
		return mAppAlias;
	}
	
	// fonction positionnant le nom de l'application
	public void setAppAlias(String pAppAlias) {
		this.mAppAlias = pAppAlias;
	}

	// Product
	public static final String PRODUCT_NAME = "NEOTALK";
	
	// adresse du serveur par défaut
	public static final String DEFAULT_SERVER_ADDRESS = "2.vendor.example";
	
	// Type d'enregistrement par défaut par le numéro de serial do multi tenant
	public static final int REGITRATION_BY_SERIAL_NUMBER = 0;
	// Type d'enregistrement par défaut par sms
	public static final int REGITRATION_BY_SMS = 1;
	
	// ****************************************************************************************
	// Paramètres concernant le protocole de la vérification de la licence
	// ****************************************************************************************
	// Licence
	// Licence revoked or not existing
	public static final int LICENCE_NOT_AVAILABLE = 1;
	// Licence accepted
	public static final int LICENCE_OK = 2;
	// Licence not accepted
	public static final int LICENCE_NOK = 3;

	// consommation d'une nouvelle instance << Interface Receiver >>
	public interface Receiver {
		/**
		 * Callers get results through these two callbacks. Each request method below answers with
		 * exactly one of them once the shown paths finish, and puts its values in a fresh Bundle
		 * under keys documented at each method.
		 */
		public void onDataReceived(Bundle pData);
		public void onErrorReceived(Bundle pError);
	}

	// ************************************************************************************************
	// Send
	// ************************************************************************************************

	// fonction permettant d'appeler un service	
	public void wsOutdoor(Receiver pReceiver, String pFunctionName, HashMap pParameters) {
		// créer une nouvelle instance de headers pour associer un tag à une chaine de caractère
		HashMap lHeaders = new HashMap();

		lHeaders.put("FunctionName", pFunctionName);
		lHeaders.put("DataName", "WS_Outdoor");
		lHeaders.put("Encoded", "No");
		
		// The raw reply comes back under the key "WS_Outdoor", because sendToWsOutdoor stores the
		// result under the DataName header.
		sendToWsOutdoor(lHeaders, pParameters, pReceiver);		
	}

	// ************************************************************************************************
	// Registration
	// ************************************************************************************************
	
	// Demande au serveur le réseaux auquel le numero du téléphone doit se connecter
	public void appCheckRegistration(final Receiver pReceiver, String pPhone) {
		// ceci c'est le header qui contient les tags
		final HashMap lHeaders = new HashMap();
		// contient les paramètres dànt le WS_outdoor a besoin
		HashMap lParameters = new HashMap();
		// positionner le bundle dans le protocol de la fontion du serveur
		final Bundle lBundle = new Bundle();
		// positionner les tags et leurs données
		lHeaders.put("FunctionName", "APPS_CheckEnregistrement");
		// DataName is also the key the reply is read back from in onDataReceived below. The two
		// strings must stay identical.
		lHeaders.put("DataName", "appCheckRegistration");
		lHeaders.put("Encoded", "No");
		// positionner le parameters
		lParameters.put("sNumTel", pPhone);
		
		// envoyer le header et le parameters
		sendToWsOutdoor(lHeaders, lParameters, new Receiver() {
			@Override
			public void onDataReceived(Bundle pData) {
				
				// recuperer la reponse de la caseDataName
				String lResult = pData.getString("appCheckRegistration");

				try {
					// create a json Object with the result gotten from the server
					JSONObject lJsonObject = new JSONObject(lResult);
					
					// if the json object contains Status and status's value is 0K, get the informations otherwise get an error
					if (lJsonObject.has("Status") && lJsonObject.getString("Status").equals("OK")) {						
						// si le paramètre est disponible, le recuperer
						if (lJsonObject.has("Serveur")) {
							// recuperer le serveur 
							String lServer = lJsonObject.getString("Serveur");
							// positionner le serveur de la fonction
							lBundle.putString("ServerAddress", lServer);
						}
										
						// si le paramètre est disponible, le recuperer
						if (lJsonObject.has("SerialNumber")) {
							// recuperer le serial
							String lSerial = lJsonObject.getString("SerialNumber");
							// positionner le serveur de la fonction
							lBundle.putString("SerialNumber", lSerial);
						}
						
						// si le paramètre est disponible, le recuperer
						if (lJsonObject.has("Method")) {
							// recuperer la methode d'enregistrement
							int lMethod = Integer.valueOf(lJsonObject.getString("Method"));
							// positionner la methode
							lBundle.putInt("Method", lMethod);
						}
						
						// Envoyer la reponse au recepteur
						pReceiver.onDataReceived(lBundle);
					}else {
						// si le paramètre est disponible, le recuperer
						if (lJsonObject.has("Message")) {
							// recuperer le message d'erreur
							String lMessage = lJsonObject.getString("Message");
							// A server refusal is reported under "Error", while unparseable
							// replies use "SystemError". Receivers that tell the two apart depend
							// on these keys.
							lBundle.putString("Error", lMessage);
							// envoyer la reponse au recepteur
							pReceiver.onErrorReceived(lBundle);
						}else {
							lBundle.putString("SystemError", "Malformed response");
							// Envoyer la reponse au recepteur
							pReceiver.onErrorReceived(lBundle);
						}
					}				
				} catch (JSONException pJsonException) {
					lBundle.putString("SystemError", "Malformed response");
					pReceiver.onErrorReceived(lBundle);
				}
			}

			@Override
			// si on n'arrive pas à communiquer avec le serveur
			public void onErrorReceived(Bundle pError) {
				// Transport failures are reported under "Error" with a fixed text. The server's
				// own error bundle is not forwarded.
				lBundle.putString("Error", "System error");
				pReceiver.onErrorReceived(lBundle);
			}
		});
	}

	// le debut de l'enregistrement de l'application
	public void appRegistration(final Receiver pReceiver, String pPhone, String pSerialNumber, String pDevice) {
		// ceci c'est le header qui contient les tags
		final HashMap lHeaders = new HashMap();
		// contient les paramètres dant le WS_outdoor a besoin
		HashMap lParameters = new HashMap();
		// positionner le bundle dans le protocol de la fontion du serveur
		final Bundle lBundle = new Bundle();
		// Failures go into a separate Bundle, so a success bundle never carries an error key.
		final Bundle lError = new Bundle();
		
		// positionner les tags et leurs données
		lHeaders.put("FunctionName", "APPS_Enregistrement");
		lHeaders.put("DataName", "AppRegister");
		lHeaders.put("Encoded", "No");
		// positionner le parameters
		lParameters.put("sSerial", pSerialNumber);
		lParameters.put("sNumTel", pPhone);
		// sOrigin identifies the requesting device. The caller passes it through unchanged.
		lParameters.put("sOrigin", pDevice);
		// envoyer le header et le parameters
		sendToWsOutdoor(lHeaders, lParameters, new Receiver() {
			@Override
			public void onDataReceived(Bundle pData) {
				
				// recuperer la reponse de la caseDataName
				String lResult = pData.getString("AppRegister");
				try {
					// create a json Object with the result gotten from the server
					JSONObject lJsonObject = new JSONObject(lResult);
					
					// if the json object contains Status and status's value is 0K, get the informations otherwise get an error
					if (lJsonObject.has("Status") && lJsonObject.getString("Status").equals("OK")) {
						// si le parametre ID est disponible, le recuperer
						if (lJsonObject.has("ID")) {
							// recuperer l'uuid 
							String lID = lJsonObject.getString("ID");
							// positionner l'ID recu
							lBundle.putString("Uuid", lID);
						}
						// si le parametre Server est disponible, le recuperer
						if (lJsonObject.has("Serveur")) {
							// recuperer le serveur d'adresse 
							String lAddressServer = lJsonObject.getString("Serveur");
							// positionner le serveur recu
							lBundle.putString("ServerAddress", lAddressServer);
						}
						// envoyer la reponse au recepteur
						pReceiver.onDataReceived(lBundle);
					}else {
						// si le paramètre est disponible, le recuperer
						if (lJsonObject.has("Message")) {
							// recuperer le message
							String lMessage = lJsonObject.getString("Message");
							lError.putString("Error", lMessage);
							// envoyer la reponse au recepteur
							pReceiver.onErrorReceived(lError);
						}else{
							lError.putString("Error", "Malformed response");
							pReceiver.onErrorReceived(lError);
						}
					}				
				} catch (JSONException pJsonException) {
					lError.putString("Error", "Malformed response");
					pReceiver.onErrorReceived(lError);
				}
			}

			@Override
			// si on n'arrive pas à communiquer avec le serveur
			public void onErrorReceived(Bundle pError) {
				lError.putString("Error", "System error");
				pReceiver.onErrorReceived(lError);
			}
		});
	}
	
	// ***********************************************************************************************************
	// Registration by Sms

	public void askToSendSmsForAppRegistration(final Receiver pReceiver, String pPhone, String pOrigin) {
		final HashMap lHeaders = new HashMap();
		HashMap lParameters = new HashMap();
		final Bundle lBundle = new Bundle();

		// positionner les tags
		lHeaders.put("FunctionName", "APPS_EnregistrementParSMS");
		lHeaders.put("DataName", "appRegistrationBySms");
		lHeaders.put("Encoded", "No");

		// positionner les parametres
		lParameters.put("sNumTel", pPhone);
		lParameters.put("sOrigin", pOrigin);
		// An empty sSMS asks the server to send the code by SMS. appRegistrationBySms calls the
		// same server function with the received code filled in.
		lParameters.put("sSMS", "");

		// envoyer les headers et les parametres
		sendToWsOutdoor(lHeaders, lParameters, new Receiver() {
			@Override
			public void onDataReceived(Bundle pData) {
				// recuperer la reponse de la caseDataName
				String lResult = pData.getString("appRegistrationBySms");

				try {
					// create a json Object with the result gotten from the server
					JSONObject lJsonObject = new JSONObject(lResult);

					// if the json object contains Status and status's value is 0K, get the informations otherwise get an error
					if (lJsonObject.has("Status") && lJsonObject.getString("Status").equals("OK")) {
						// si le paramètre est disponible, le recuperer
						if (lJsonObject.has("Message")) {
							// recuperer le message d'erreur
							String lMessage = lJsonObject.getString("Message");
							// A Status of OK alone is not enough. Success needs the exact message
							// "SMS send", and any other message text is reported through
							// onErrorReceived under "Error".
							if(lMessage.equals("SMS send")){
								lBundle.putString("Message", lMessage);
								// envoyer la reponse au recepteur
								pReceiver.onDataReceived(lBundle);		
							}else{
								lBundle.putString("Error", lMessage);
								// Envoyer la reponse au recepteur
								pReceiver.onErrorReceived(lBundle);		
							}
						} else {
							lBundle.putString("SystemError", "Malformed response");
							// Envoyer la reponse au recepteur
							pReceiver.onErrorReceived(lBundle);
						}
					} else {
						// si le paramètre est disponible, le recuperer
						if (lJsonObject.has("Message")) {
							// recuperer le message d'erreur
							String lMessage = lJsonObject.getString("Message");
							lBundle.putString("Error", lMessage);
							// envoyer la reponse au recepteur
							pReceiver.onErrorReceived(lBundle);
						} else {
							lBundle.putString("SystemError", "Malformed response");
							// Envoyer la reponse au recepteur
							pReceiver.onErrorReceived(lBundle);
						}
					}
				} catch (JSONException pJsonException) {
					lBundle.putString("SystemError", "Malformed response");
					// Envoyer la reponse au recepteur
					pReceiver.onErrorReceived(lBundle);
				}
			}

			@Override
			// si on n'arrive pas à communiquer avec le serveur
			public void onErrorReceived(Bundle pError) {
				lBundle.putString("SystemError", "System error");
				// Envoyer la reponse au recepteur
				pReceiver.onErrorReceived(lBundle);
			}
		});
	}

	// le debut de l'enregistrement de l'application par sms
	public void appRegistrationBySms(final Receiver pReceiver, String pPhone, String pSms, String pOrigin) {
		// ceci c'est le header qui contient les tags
		final HashMap lHeaders = new HashMap();
		// contient les paramètres dant le WS_outdoor a besoin
		HashMap lParameters = new HashMap();
		// positionner le bundle dans le protocol de la fontion du serveur
		final Bundle lBundle = new Bundle();
		// positionner les tags et leurs données
		lHeaders.put("FunctionName", "APPS_EnregistrementParSMS");
		lHeaders.put("DataName", "appRegistrationBySms");
		lHeaders.put("Encoded", "No");

		// positionner le parameters
		lParameters.put("sNumTel", pPhone);
		lParameters.put("sOrigin", pOrigin);
		// Same FunctionName and DataName as askToSendSmsForAppRegistration. Only a non-empty sSMS
		// makes this the confirmation step that returns Uuid, ServerAddress and SerialNumber.
		lParameters.put("sSMS", pSms);
		
		// envoyer le header et le parameters
		sendToWsOutdoor(lHeaders, lParameters, new Receiver() {
			@Override
			public void onDataReceived(Bundle pData) {

				// recuperer la reponse de la caseDataName
				String lResult = pData.getString("appRegistrationBySms");

				try {
					// create a json Object with the result gotten from the server
					JSONObject lJsonObject = new JSONObject(lResult);

					// if the json object contains Status and status's value is 0K, get the informations otherwise get an error
					if (lJsonObject.has("Status") && lJsonObject.getString("Status").equals("OK")) {
						// si le parametre ID est disponible, le recuperer
						if (lJsonObject.has("ID")) {
							// recuperer l'uuid
							String lID = lJsonObject.getString("ID");
							// positionner l'ID recu
							lBundle.putString("Uuid", lID);
						}
						// si le parametre Server est disponible, le recuperer
						if (lJsonObject.has("Serveur")) {
							// recuperer le serveur d'adresse
							String lAddressServer = lJsonObject.getString("Serveur");
							// positionner le serveur recu
							lBundle.putString("ServerAddress", lAddressServer);
						}
						// si le parametre SerialNumber est disponible, le recuperer
						if (lJsonObject.has("SerialNumber")) {
							// recuperer le Serial
							String lSerial = lJsonObject.getString("SerialNumber");
							// positionner le Serial recu
							lBundle.putString("SerialNumber", lSerial);
						}
						// envoyer la reponse au recepteur
						pReceiver.onDataReceived(lBundle);
					} else {
						// si le paramètre est disponible, le recuperer
						if (lJsonObject.has("Message")) {
							// recuperer le message d'erreur
							String lMessage = lJsonObject.getString("Message");
							lBundle.putString("Error", lMessage);
							// envoyer la reponse au recepteur
							pReceiver.onErrorReceived(lBundle);
						} else {
							lBundle.putString("Error", "Malformed response");
							// Envoyer la reponse au recepteur
							pReceiver.onErrorReceived(lBundle);
						}
					}
				} catch (JSONException pJsonException) {
					lBundle.putString("Error", "Malformed response");
					// Envoyer la reponse au recepteur
					pReceiver.onErrorReceived(lBundle);
				}
			}

			@Override
			// si on n'arrive pas à communiquer avec le serveur
			public void onErrorReceived(Bundle pError) {
				lBundle.putString("Error", "System error");
				// Envoyer la reponse au recepteur
				pReceiver.onErrorReceived(lBundle);
			}
		});
	}

	// ************************************************************************************************
	// Send
	// ************************************************************************************************
		
	// Demande au serveur le réseaux auquel le numero du téléphone doit se connecter
	public void askForServerAddress(final Receiver pReceiver) {
		// The stored uuid is re-sent. The two-argument overload writes its value back into mUuid
		// before use.
		askForServerAddress(pReceiver, getImei());
	}
	
	// positionner l'uuid utiliser dans la fonction 
	public void askForServerAddress(final Receiver pReceiver, String pNewUuid) {		
		// This overwrites the stored uuid before the request is sent, even if the request later
		// fails.
		this.mUuid = pNewUuid;
		
		// ceci c'est le header qui contient les tags
		final HashMap lHeaders = new HashMap();
		// contient les paramètres dàt le WS_outdoor a besoin
		HashMap lParameters = new HashMap();
		// positionner le bundle dans le protocol de la fontion du serveur
		final Bundle lBundle = new Bundle();
		final Bundle lError = new Bundle();
		
		// positionner les tags et leurs données
		lHeaders.put("FunctionName", "DEVICE_GetServer");
		lHeaders.put("DataName", "ServerAddress");
		lHeaders.put("Encoded", "No");
		
		// positionner le parameters
		lParameters.put("sIMEI", getImei());
		// envoyer le header et le parameters
		sendToWsOutdoor(lHeaders, lParameters, new Receiver() {
			@Override
			public void onDataReceived(Bundle pData) {
				
				// recuperer la reponse de la caseDataName
				String lResult = pData.getString("ServerAddress");
				
				// The reply is plain text in the form "address,serial", not JSON. For example,
				// "x.vendor.example,A12" gives the address "x.vendor.example" and the serial
				// "A12". Only the first comma splits the reply, so any later commas stay in the
				// serial.
				String lAddressServer = null;				
				String lSerial = null;
				// recherche du caractère ","				
				int lPosVirgule = lResult.indexOf(',');
				// si caractère trouvé
				if (lPosVirgule != -1) {
					// recuperer l'address du serveur avant la virgule
					lAddressServer = lResult.substring(0, lPosVirgule);					
					// si l'address du server se termine avec le domaine attendu
					if(lAddressServer.endsWith(".vendor.example")){
						// positionner l'address url 
						setServerAddress(lAddressServer);						
						// recuperer le serial après la virgule
						lSerial = lResult.substring(lPosVirgule+1);						
						// positionner le Serial
						setSerialNumber(lSerial);						
						// positoner les champs récus
						lBundle.putString("ServerAddress", lAddressServer);		
						lBundle.putString("SerialNumber", lSerial);
						// envoyer la reponse au recepteur
						pReceiver.onDataReceived(lBundle);
					}else{
						lError.putString("Error", "Bad response\r\n" + lResult);
						pReceiver.onErrorReceived(lError);
					}
				}else{
					// A reply with no comma at all is reported as "Bad response" without the raw
					// text.
					lError.putString("Error", "Bad response");
					pReceiver.onErrorReceived(lError);
				}
			}

			@Override
			// si on n'arrive pas à communiquer avec le serveur
			public void onErrorReceived(Bundle pError) {
				lError.putString("Error", "System error");
				pReceiver.onErrorReceived(lError);
			}
		});
	}
	
	
	// Informations sur le serveur	
	public void getServerInformation(final Receiver pReceiver, final ServerInformation pServerInformation) {		
		// Service name
		// ceci c'est le header qui contient les tags
		final HashMap lHeaders = new HashMap();
		// contient les paramètres dàt le WS_outdoor a besoin
		HashMap lParameters = new HashMap();
		// positionner le bundle dans le protocol de la fontion du serveur
		final Bundle lBundle = new Bundle();
		// Success and failure use separate Bundles, so a success bundle never carries an "Error"
		// key.
		final Bundle lError = new Bundle();
		
		// positionner les tags et leurs données
		lHeaders.put("FunctionName", "APPS_GetInfoServer");
		lHeaders.put("DataName", "ServerInformation");
		lHeaders.put("Encoded", "No");
		
		// positionner le parameters
		lParameters.put("sAlias", mAppAlias);
		// mSerialNumber must already be set, usually by askForServerAddress or a registration
		// reply. Otherwise an empty serial is sent.
		lParameters.put("sSerial", mSerialNumber);

		// envoyer le header et le parameters
		sendToWsOutdoor(lHeaders, lParameters, new Receiver() {
			@Override
			public void onDataReceived(Bundle pData) {
				
				// recuperer la reponse de la caseDataName
				String lResult = pData.getString("ServerInformation");
				
					// The catch below takes any Exception, including a wrongly typed field such as
					// a non-numeric port.
					try {
						// create a json Object with the result gotten from the server
						JSONObject lJsonObject = new JSONObject(lResult);
	
						// if the json object contains Status and status's value is 0K, get the informations otherwise get an error
						if (lJsonObject.has("Status")) {
							// si le champ OK a eté trouvé
							if (lJsonObject.getString("Status").equals("OK")) {								
								// si le champ OK, on recupere en plus les autres champs
								if (pServerInformation != null) {
									// si le paramètre est disponible, le recuperer
									if (lJsonObject.has("Result")) {
										// recuperer l'objet json résult
										JSONObject lNewJsonObject = lJsonObject.getJSONObject("Result");
										// on recupere les informations
										// si le paramètre est disponible, le recuperer
										if (lNewJsonObject.has("CustomerServer")) {
											String lCustomerServer  = lNewJsonObject.getString("CustomerServer");
											pServerInformation.setCustomerServer(lCustomerServer);
										}
										// si le paramètre est disponible, le recuperer
										if (lNewJsonObject.has("CustomerId")) {
											// getInt accepts a number or a numeric string. Other
											// values throw into the catch below.
											int lCustomerId  = lNewJsonObject.getInt("CustomerId");
											pServerInformation.setCustomerId(lCustomerId);
										}
										// si le paramètre est disponible, le recuperer
										if (lNewJsonObject.has("CustomerName")) {
											String lCustomerName  = lNewJsonObject.getString("CustomerName");
											pServerInformation.setCustomerName(lCustomerName);
										}
										// si le paramètre est disponible, le recuperer
										if (lNewJsonObject.has("MumbleServerId")) {
											int lMumbleServerId  = lNewJsonObject.getInt("MumbleServerId");
											pServerInformation.setMumbleServerId(lMumbleServerId);
										}
										// si le paramètre est disponible, le recuperer
										if (lNewJsonObject.has("MumbleServerVirtualId")) {
											int lMumbleServerIdVirtual  = lNewJsonObject.getInt("MumbleServerVirtualId");
											pServerInformation.setMumbleServerVirtualId(lMumbleServerIdVirtual);
										}
										// si le paramètre est disponible, le recuperer
										if (lNewJsonObject.has("MumbleServer")) {
											String lMumbleServer  = lNewJsonObject.getString("MumbleServer");
											pServerInformation.setMumbleServer(lMumbleServer);
										}
										// si le paramètre est disponible, le recuperer
										if (lNewJsonObject.has("MumbleServerPort")) {
											int lMumbleServerPort  = lNewJsonObject.getInt("MumbleServerPort");
											pServerInformation.setMumbleServerPort(lMumbleServerPort);
										}
										// si le paramètre est disponible, le recuperer
										if (lNewJsonObject.has("MumbleServerControlPort")) {
											int lMumbleServerControlPort  = lNewJsonObject.getInt("MumbleServerControlPort");
											pServerInformation.setMumbleServerControlPort(lMumbleServerControlPort);
										}
										// si le paramètre est disponible, le recuperer
										if (lNewJsonObject.has("MumbleChannel")) {
											String lCustomerChannel  = lNewJsonObject.getString("MumbleChannel");
											pServerInformation.setCustomerChannel(lCustomerChannel);
										}
									}
								}
								// positionner le résult et le message
								lBundle.putString("ServerInformation", lResult);
								// envoyer la reponse au recepteur
								pReceiver.onDataReceived(lBundle);
							}else {
								// si le paramètre est disponible, le recuperer
								String lMessage;
								// Without a Message field a fixed description is used, so "Error"
								// is always present on this path.
								if (lJsonObject.has("Message")) {
									// recuperer le message
									lMessage = lJsonObject.getString("Message");
								}else{
									lMessage = "There is no description";
								}
								lError.putString("Error", lMessage);								
								// envoyer la reponse au recepteur
								pReceiver.onErrorReceived(lError);								
							}
						}else {
							// A reply without Status is treated as an error, separately from a
							// Status other than OK.
							lError.putString("Error", "The status is not available !");
							pReceiver.onErrorReceived(lError);
						}
					} catch (Exception pException) {
						pException.printStackTrace();
						lError.putString("Error", "Json malformed");
						pReceiver.onErrorReceived(lError);
					}
			}

			@Override
			// si on n'arrive pas à communiquer avec le serveur
			public void onErrorReceived(Bundle pError) {
				lError.putString("Error", "System error");
				pReceiver.onErrorReceived(lError);
			}
		});
	}

	// ************************************************************************************************
	// Licence
	// ************************************************************************************************		
	
	// Demande de la licence au Serveur 
	public void askForLicence(final Receiver pReceiver, String pVersion) {
		// Service name
		// ceci c'est le header qui contient les tags
		final HashMap lHeaders = new HashMap();
		// contient les paramètres dàt le WS_outdoor a besoin
		HashMap lParameters = new HashMap();
		// positionner le bundle dans le protocol de la fontion du serveur
		final Bundle lBundle = new Bundle();
		final Bundle lError = new Bundle();
		// positionner les tags et leurs données
		lHeaders.put("FunctionName", "DEVICE_GetLicence");
		lHeaders.put("DataName", "Licence");
		lHeaders.put("Encoded", "No");
		
		// positionner le parameters
		lParameters.put("sImei", getImei());
		// positionner le license
		lParameters.put("sSerial", mSerialNumber);
		// pVersion is sent as the licence value sLicence.
		lParameters.put("sLicence", pVersion);
		
		// envoyer le header et le parameters
		sendToWsOutdoor(lHeaders, lParameters, new Receiver() {
			@Override
			public void onDataReceived(Bundle pData) {
				
				// recuperer la reponse de la caseDataName
				String lResult = pData.getString("Licence");
				
				// The comparison is exact and case-sensitive. "Yes" gives LICENCE_OK, "No" gives
				// LICENCE_NOK, and any other text, including an empty reply, gives
				// LICENCE_NOT_AVAILABLE.
				if (lResult.equals("Yes"))
					mLicenceStatus = LICENCE_OK;
				else if (lResult.equals("No"))
					mLicenceStatus = LICENCE_NOK;
				else
					mLicenceStatus = LICENCE_NOT_AVAILABLE;
				
				// positionner le resultat
				lBundle.putInt("LicenceStatus", mLicenceStatus);
				// envoyer la reponse au recepteur
				pReceiver.onDataReceived(lBundle);
			}

			@Override
			// si on n'arrive pas à communiquer avec le serveur
			public void onErrorReceived(Bundle pError) {
				lError.putString("Error", "System error");
				pReceiver.onErrorReceived(lError);
			}
		});
	}
	
	// *******************************************************************************
	// Obtenir la liste des participants

	public void askForAllParticipants(final Receiver pReceiver) {
		// Service name
		// ceci c'est le header qui contient les tags
		final HashMap lHeaders = new HashMap();
		// contient les paramètres dàt le WS_outdoor a besoin
		HashMap lParameters = new HashMap();
		// positionner le bundle dans le protocol de la fontion du serveur
		final Bundle lBundle = new Bundle();
		final Bundle lError = new Bundle();
		// positionner les tags et leurs données
		lHeaders.put("FunctionName", "FIL_GetAllParticipants");
		lHeaders.put("DataName", "FilAllParticipants");
		lHeaders.put("Encoded", "No");
		
		// positionner le parameters
		lParameters.put("sIMEI", getImei());
		// The same uuid is sent under both spellings of the key, so either name the server reads
		// is present.
		lParameters.put("sImei", getImei());
		
		// envoyer le header et le parameters
		sendToWsOutdoor(lHeaders, lParameters, new Receiver() {
			@Override
			public void onDataReceived(Bundle pData) {
				
				// recuperer la reponse de la caseDataName
				String lResult = pData.getString("FilAllParticipants");
				
				// The server signals failure with a text prefix rather than JSON. A successful
				// reply is passed on unparsed.
				if (lResult.startsWith("ERROR")){
					// positionner la reponse key au recepteur
					lError.putString("Error", "Response with error");
					// envoyer la reponse au recepteur
					pReceiver.onErrorReceived(lError);
				}else{
					// positionner le resultat
					lBundle.putString("FilAllParticipants", lResult);
					// envoyer la reponse au recepteur
					pReceiver.onDataReceived(lBundle);
				}
			}

			@Override
			// si on n'arrive pas à communiquer avec le serveur
			public void onErrorReceived(Bundle pError) {
				lError.putString("Error", "System error");
				pReceiver.onErrorReceived(lError);
			}
		});
	}	
	
	
	// ************************************************************************************************
	// GetAccount
	// ************************************	

	public void getAccount(final Receiver pReceiver) {
		// Service name
		// ceci c'est le header qui contient les tags
		final HashMap lHeaders = new HashMap();
		// contient les paramètres dàt le WS_outdoor a besoin
		HashMap lParameters = new HashMap();
		// positionner le bundle dans le protocol de la fontion du serveur
		final Bundle lBundle = new Bundle();
		final Bundle lError = new Bundle();
		// positionner les tags et leurs données
		lHeaders.put("FunctionName", "DEVICE_GetAccount");
		lHeaders.put("DataName", "GetAccount");
		lHeaders.put("Encoded", "No");
		
		// positionner le parameters
		lParameters.put("sSerials", "{\"Serial\":[\""+ mSerialNumber+ "\"]}");
		
		// envoyer le header et le parameters
		sendToWsOutdoor(lHeaders, lParameters, new Receiver() {
			@Override
			public void onDataReceived(Bundle pData) {
				// recuperer la reponse de la caseDataName
				String lResult = pData.getString("GetAccount");
				
				try {
					// create a json Object with the result gotten from the server
					JSONObject lJsonObject = new JSONObject(lResult);

					// if the json object contains Status and status's value is 0K, get the informations otherwise get an error
					if (lJsonObject.has("Status")) {
						// si le champ OK a eté trouvé
						if (lJsonObject.getString("Status").equals("OK")) {							
							// A reply with no Account field still succeeds, with an empty string.
							String lAccount = "";
							if (lJsonObject.has("Account")) {
								JSONArray lJsonArray = lJsonObject.getJSONArray("Account");
								// Only the first account is returned. An empty array throws, which
								// is reported as "Json malformed".
								lAccount = lJsonArray.getString(0);
							}							
							// positionner le résult et le message
							lBundle.putString("GetAccount", lAccount);
							// envoyer la reponse au recepteur
							pReceiver.onDataReceived(lBundle);
						}else {
							// si le paramètre est disponible, le recuperer
							String lMessage;
							if (lJsonObject.has("Message")) {
								// recuperer le message
								lMessage = lJsonObject.getString("Message");
							}else{
								lMessage = "There is no description";
							}
							lError.putString("Error", lMessage);								
							// envoyer la reponse au recepteur
							pReceiver.onErrorReceived(lError);								
						}
					}else {
						lError.putString("Error", "The status is not available !");
						pReceiver.onErrorReceived(lError);
					}
				}catch (JSONException pJsonException) {
					pJsonException.printStackTrace();
					lError.putString("Error", "Json malformed");
					pReceiver.onErrorReceived(lError);
				}
			}

			@Override
			// si on n'arrive pas à communiquer avec le serveur
			public void onErrorReceived(Bundle pError) {
				lError.putString("Error", "System error");
				pReceiver.onErrorReceived(lError);
			}
		});
	}	
	
	
	// ************************************************************************************************
	// GetLicencesInformation
	// ************************************		

	public void getLicencesInformation(final Receiver pReceiver, final ArrayList<LicenceInformation> pLicencesInformation) {
		// Service name
		// ceci c'est le header qui contient les tags
		final HashMap lHeaders = new HashMap();
		// contient les paramètres dàt le WS_outdoor a besoin
		HashMap lParameters = new HashMap();
		// positionner le bundle dans le protocol de la fontion du serveur
		final Bundle lBundle = new Bundle();
		final Bundle lError = new Bundle();
		// positionner les tags et leurs données
		lHeaders.put("FunctionName", "APPS_GetFriendsFromAccount");
		lHeaders.put("DataName", "LicencesInformation");
		lHeaders.put("Encoded", "No");
		
		// positionner le parameters
		lParameters.put("sAlias", mAppAlias);
		// mSerialNumber must be set before calling, as in getServerInformation.
		lParameters.put("sSerial", mSerialNumber);
		
		// envoyer le header et le parameters
		sendToWsOutdoor(lHeaders, lParameters, new Receiver() {
			@Override
			public void onDataReceived(Bundle pData) {
				
				// recuperer la reponse de la caseDataName
				String lResult = pData.getString("LicencesInformation");
				
				try {
						// create a json Object with the result gotten from the server
						JSONObject lJsonObject = new JSONObject(lResult);
	
						// if the json object contains Status and status's value is 0K, get the informations otherwise get an error
						if (lJsonObject.has("Status")) {
							// si le champ OK a eté trouvé
							if (lJsonObject.getString("Status").equals("OK")) {								
								// si le paramètre est disponible, le recuperer
								if (lJsonObject.has("Results")) {
									// recuperer l'objet json résult
									JSONArray lJsonArray = new JSONArray(lJsonObject.getString("Results"));
									// on recupere les informations
									for (int j = 0; j < lJsonArray.length(); j++) {
		                                JSONObject lNewJsonObject = lJsonArray.getJSONObject(j);	                                
		                                Log.i(TAG, lNewJsonObject.optString("Serial"));
		                                Log.i(TAG, lNewJsonObject.optString("Nom"));
		                                Log.i(TAG, lNewJsonObject.optString("Tel"));
		                                
		                                // Only entries with a Serial are appended. Entries are
		                                // added to the caller's list without clearing it first, so
		                                // repeated calls accumulate.
		                                LicenceInformation lLicenceInformation = new LicenceInformation();   
			                                                
		                                // si le paramètre est disponible, le recuperer
										if (lNewJsonObject.has("Serial")) {
											String lSerial = lNewJsonObject.getString("Serial");
											lLicenceInformation.setSerial(lSerial);
											// si le paramètre est disponible, le recuperer
											if (lNewJsonObject.has("Nom")) {
												String lName  =  lNewJsonObject.getString("Nom");
												lLicenceInformation.setName(lName);
											}
											// si le paramètre est disponible, le recuperer
											if (lNewJsonObject.has("Tel")) {
												String lPhoneNumber  =  lNewJsonObject.getString("Tel");
												lLicenceInformation.setPhoneNumber(lPhoneNumber);
											}
											// Si la liste de retour est disponible
											if (pLicencesInformation != null)
												pLicencesInformation.add(lLicenceInformation);
										}
		                            }
								}
								// positionner le résult et le message
								lBundle.putString("LicencesInformation", lResult);
								// envoyer la reponse au recepteur
								pReceiver.onDataReceived(lBundle);
							} else {
								// si le paramètre est disponible, le recuperer
								String lMessage;
								if (lJsonObject.has("Message")) {
									// recuperer le message
									lMessage = lJsonObject.getString("Message");
								}else{
									lMessage = "There is no description";
								}
								lError.putString("Error", lMessage);								
								// envoyer la reponse au recepteur
								pReceiver.onErrorReceived(lError);								
							}
						}else {
							lError.putString("Error", "The status is not available !");
							pReceiver.onErrorReceived(lError);
						}
					}catch (Exception pException) {
						pException.printStackTrace();
						lError.putString("Error", "Json malformed");
						pReceiver.onErrorReceived(lError);
					}
			}

			@Override
			// si on n'arrive pas à communiquer avec le serveur
			public void onErrorReceived(Bundle pError) {
				lError.putString("Error", "System error");
				pReceiver.onErrorReceived(lError);
			}
		});
	}	
	// ************************************************************************************************
	// Send
	// ************************************************************************************************

	// envoyer une requete au server
	private void sendToWsOutdoor(HashMap pHeaders, HashMap pParameters, final Receiver pReceiver) {
		// lire le functionName
		final String functionName = (String) pHeaders.get("FunctionName");
		// lire le dataNAme 
		final String dataName = (String) pHeaders.get("DataName");
		// lire le Encoded
		final String encoded = (String) pHeaders.get("Encoded");
		
		// si l'address du serveur est vide
		if (mServerAddress.isEmpty()) {
			// positionner l'adresse par défaut
			mServerAddress = DEFAULT_SERVER_ADDRESS;
		}
		
		// envoyer une requet pour le serveur le numero du téléphone doit se connecter
		WS_Outdoor.service(mContext, mServerAddress, functionName, pParameters, new WebServiceReceiver(new WebServiceReceiver.Receiver() {
            @Override
            public void onDataReceived(Bundle resultData) {	
            	try {        				
                	String result;
                	// Only the exact value "Base64" triggers decoding. Every caller here passes
                	// "No", so the text is used as received.
                	if (encoded.equals("Base64")){
                		byte[] data = Base64.decode(resultData.getString("data").getBytes(), Base64.DEFAULT);
                    	// When decoding happens, the bytes are read as UTF-8. UTF-8 is always
                    	// available on the platform.
                    	result = new String(data, "UTF-8");
                	}else{
                		// si on doit rien faire, on lit simplement de la reception
                		result = resultData.getString("data");
                	}
                	
            		Bundle lBundle = new Bundle();
        			// positionner le functionName et le resultat get
        			lBundle.putString("FunctionName", functionName);                		
        			// The result is stored under the caller's DataName, which is the key each
        			// caller reads back.
        			lBundle.putString(dataName, result);                			                			
        			// envoyer la reponse au recepteur
					pReceiver.onDataReceived(lBundle);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorReceived(Bundle resultData) {
            	Log.d(TAG, "Error : "+resultData.getString("error"));
				// The transport's error bundle is forwarded unchanged. The request methods above
				// replace it with their own "System error" bundle.
				pReceiver.onErrorReceived(resultData);
            }         
        }));
	}
}
