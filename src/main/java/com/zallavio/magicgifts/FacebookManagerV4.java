package com.zallavio.magicgifts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.LogInCallback;
import com.parse.LogOutCallback;
import com.parse.ParseACL;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookManagerV4 {

	/**
	 * The Activity passed to the constructor. It owns every AlertDialog, ShareDialog and
	 * GameRequestDialog built here, while network checks and GL-thread posting go through the
	 * AppActivity static accessors instead.
	 */
	public Activity appActivity;

	public DatabaseHelper db;
	public SyncInterface sc;
	public JavaInterface jvi;
	public UserDefaults userDefaults;
	public StructureTypes structureTypes;
	/**
	 * Created once per instance and registered with every share and game-request dialog below.
	 * Facebook SDK dialog results only reach those callbacks when the hosting activity passes its
	 * activity results to this CallbackManager.
	 */
	public CallbackManager callbackManager;

	/**
	 * Written at the start of each synchronizeUserFBDataV4 call and read later, also by
	 * resetDifferentUserProgress after the multiple-account popup, to choose between
	 * createUserCloud and updateUserCloud. It therefore always holds the value from the most
	 * recent sync call.
	 */
	private boolean isNewUser;
    /**
     * The Graph /me JSON saved only on the multiple-account branch of synchronizeUserFBDataV4.
     * resetDifferentUserProgress reads its id, permissions and gender once the user has made a
     * choice. It is null until that branch has run.
     */
    private JSONObject currentUser;
	private ArrayList<String> ticketSystem = new ArrayList<String>();

	// ------------------------------------------------------------------------ \\
	// Initialization
	// ------------------------------------------------------------------------ \\
	public FacebookManagerV4(Activity _gameActivity){
		// No network or SDK call happens here. The helper objects are fresh per instance, and the
		// login and sync methods must be called afterwards to fill in user state.
		appActivity = _gameActivity;

		db = new DatabaseHelper();
		sc = new SyncInterface();
		jvi = new JavaInterface();
		userDefaults = new UserDefaults();
		structureTypes = new StructureTypes();

	    // A single CallbackManager serves all dialogs of this instance, so every registerCallback
	    // below attaches to the same manager.
	    callbackManager = CallbackManager.Factory.create();
	}

	public void set_isNewUser (boolean status) {
		isNewUser = status;
	}

	public boolean get_isNewUser () {
		return isNewUser;
	}

	/**
	 * True exactly when the Facebook SDK holds a current access token. Token expiry and the Parse
	 * user are not checked here, so an expired token still counts as an active session.
	 */
	public boolean isSessionActive () {
		Log.d("MyApp", "isSessionActive() - start");

		if (AccessToken.getCurrentAccessToken() != null) {
			Log.d("MyApp", "isSessionActive() - TRUE - end");
            return true;
        } else {
			Log.d("MyApp", "isSessionActive() - FALSE - end");
            return false;
        }
	}

	// ------------------------------------------------------------------------ \\
	// FB & Parse General Functions
	// ------------------------------------------------------------------------ \\
	// .:. START - LOG-IN / RETRIEVE / SYNC .:. //
	public void parseInitialize () {
		// Startup entry point. Both flags are cleared before any branch runs, so every path starts
		// with overwrite and sync set to false. It then handles three cases: online with a token
		// and a linked Parse user sends a Graph /me request; online with a token but no linked
		// Parse user logs out silently; offline or without a token it falls back to locally saved
		// names and ends with sc.connectionOff.
		db.set_dbReadyToOverwriteData( false );
		sc.set_isSyncKirkiloui( false );

		// Both the network and the token are required. Losing either one drops to the offline
		// branch, which reads only local data and never calls Parse or Graph.
		if ( AppActivity.getStaticObjectJNI().isNetworkAvailable() && isSessionActive() ) {

			// Case 1: Connection - Logged-IN - PFUser & FB OK
			if ( ( ParseUser.getCurrentUser() != null ) && ( ParseFacebookUtils.isLinked( ParseUser.getCurrentUser() ) ) ) {

				// Getting Current User Facebook UserID
				if (!AccessToken.getCurrentAccessToken().getUserId().isEmpty()) {

                    // The token's user id goes to sc straight away, so it is set before the
                    // asynchronous /me request below returns.
                    String defaultUserIdString = AccessToken.getCurrentAccessToken().getUserId();

                    sc.set_defaultuserid( defaultUserIdString );

					// The saved defaultUsername is applied only when both it and sc's current name
					// are non-empty. An empty sc name becomes "Me" instead, and an empty saved
					// name leaves sc's name untouched on this path.
					if (!userDefaults.getStringForKey("defaultUsername").isEmpty()) {
                        String defaultUsernameString = userDefaults.getStringForKey("defaultUsername");

						if (!sc.get_defaultusername().isEmpty()) {
							sc.set_defaultusername( defaultUsernameString );

						} else {
                            sc.set_defaultusername( "Me" );
						}
					}
				}
				else {
                    // A token with an empty user id falls back to the placeholders "Me" and "me",
                    // the same values the logout path restores.
                    sc.set_defaultusername( "Me" );
                    sc.set_defaultuserid( "me" );
				}

				// This /me response is used only to set the friends-permission state. On success
				// it hands off to synchronizeUserFBDataV4, which sends its own /me request for the
				// remaining profile fields.
				GraphRequest GetPermissionsRequest = GraphRequest.newMeRequest( AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {

					@Override
					public void onCompleted(JSONObject object, GraphResponse response) {

						FacebookRequestError error = response.getError();

						if ( error == null ) {
							// Getting Permissions
							try {
								// Each permissions.data entry has "permission" and "status". Only
								// user_friends matters: a status of "declined" gives NO_PERMISSION
								// and any other status gives PERMISSION. If the user_friends entry
								// is absent, the state stays as it was. A missing permissions
								// object lands in the catch, which sets NO_PERMISSION.
								JSONArray permissions = object.getJSONObject("permissions").getJSONArray("data");

								for ( int per = 0 ; per < permissions.length() ; per++) {
									JSONObject permission = permissions.getJSONObject(per);
									String individual_permission = permission.getString( "status");
									individual_permission = permission.getString( "permission");

									if (0 == permission.getString("permission").compareTo("user_friends")) {
										if (0 == permission.getString("status").compareTo("declined")) {
                                            sc.set_current_friends_permission( Config.friends_Permission.FB_FRIENDS_NO_PERMISSION.ordinal() );

										} else {
                                            sc.set_current_friends_permission( Config.friends_Permission.FB_FRIENDS_PERMISSION.ordinal() );

										}
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
                                sc.set_current_friends_permission( Config.friends_Permission.FB_FRIENDS_NO_PERMISSION.ordinal() );
							}

							// Passing true makes synchronizeUserFBDataV4 choose createUserCloud
							// rather than updateUserCloud when it detects a different Facebook id
							// on a device that has never signed in.
							synchronizeUserFBDataV4( true ); // true means want to check if the user is new!

						} else {
							// Graph errors go to handleParseFBError. For OAuth errors that method
							// logs the user out, which also clears the state set above.
							handleParseFBError(error);
						}
					}
				});

				// Requesting Name / ID / Gender / Photo
				Bundle parameters = new Bundle();
				// The same field set is requested by parseUserSync and synchronizeUserFBDataV4.
				// The picture is asked for at 100x100, matching the size of the friends' pictures.
				parameters.putString("fields", "name,id,gender,picture.width(100).height(100),permissions");
				GetPermissionsRequest.setParameters( parameters );
				GetPermissionsRequest.executeAsync();


			} else {
				// Case 2: Connection - Logged-OUT (broken session = logout) - LOG OUT ........
				parseFacebookLogOut( true ); // true means no popup!
			}


		} else {
			// Case 3: No Connection / Session Broken - Logged-IN, i.e. has Data! - RETRIEVING PROGRESS FROM LOCAL DB
			// Fastest way to proceed to the main menu with data not synced.

			if ( isSessionActive() ) {

                // Getting Current User Facebook UserID
                if ( !AccessToken.getCurrentAccessToken().getUserId().isEmpty() ) {

                    String defaultUserIdString = AccessToken.getCurrentAccessToken().getUserId();

                    // Offline, the token's id is kept only when sc already holds a non-empty id.
                    // Otherwise the placeholder "me" is used. For example, an empty sc id becomes
                    // "me" even when the token carries a real id.
                    if ( !sc.get_defaultuserid().isEmpty() ) {
                        sc.set_defaultuserid( defaultUserIdString );
                    } else {
                        sc.set_defaultuserid( "me" );
                    }

                } else {
                    sc.set_defaultuserid( "me" );
                }

			} else {
                sc.set_defaultuserid( "me" );
			}


			// Retrieving Previous saved Username / provide default in case it is unavailable
			if ( !userDefaults.getStringForKey("defaultUsername").isEmpty() ) {
                String defaultUsernameString = userDefaults.getStringForKey("defaultUsername");

				if ( !sc.get_defaultusername().isEmpty() ) {
                    sc.set_defaultusername( defaultUsernameString );
                    
				} else {
                    sc.set_defaultusername( "Me" );
				}

			} else {
                sc.set_defaultusername( "Me" );
			}

			// Called only at the end of the offline branch, after the id and the name have both
			// been settled.
			sc.connectionOff();
		}
	}

	public void parseUserSync () {
		Log.d("MyApp", "parseUserSync-1" );
		// Re-sync entry with the same flag reset as parseInitialize. Its online check looks only
		// at the network, not the token. With network present but no linked Parse user, nothing at
		// all happens: no logout and no connectionOff.
		db.set_dbReadyToOverwriteData( false );
		sc.set_isSyncKirkiloui( false );

		if ( AppActivity.getStaticObjectJNI().isNetworkAvailable() ) {

			// Case 1: Connection - Logged-IN - PFUser & FB OK
			if ( ( ParseUser.getCurrentUser() != null ) && ( ParseFacebookUtils.isLinked( ParseUser.getCurrentUser() ) ) ) {

				// On success this callback sends updateUserCloud, then readRequests, then the full
				// synchronizeUserFBDataV4. The server therefore receives the local progress before
				// the profile sync runs. All three are asynchronous, so only the order in which
				// they are sent is fixed.
				GraphRequest usersSyncRequest = GraphRequest.newMeRequest( AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {

					@Override
					public void onCompleted(JSONObject object, GraphResponse response) {

						FacebookRequestError error = response.getError();

						if ( error == null ) {
							// Getting Permissions
							try {
								JSONArray permissions = object.getJSONObject("permissions").getJSONArray("data");

								for ( int per = 0 ; per < permissions.length() ; per++) {
									JSONObject permission = permissions.getJSONObject(per);
									String individual_permission = permission.getString( "status");
									individual_permission = permission.getString( "permission");

									if (0 == permission.getString("permission").compareTo("user_friends")) {
										if (0 == permission.getString("status").compareTo("declined")) {
                                            sc.set_current_friends_permission( Config.friends_Permission.FB_FRIENDS_NO_PERMISSION.ordinal() );

										} else {
                                            sc.set_current_friends_permission( Config.friends_Permission.FB_FRIENDS_PERMISSION.ordinal() );
										}
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
                                sc.set_current_friends_permission( Config.friends_Permission.FB_FRIENDS_NO_PERMISSION.ordinal() );
							}

							// ------------------------- //

							// Copy Levels/Scores
							ArrayList<Integer> scores = new ArrayList<Integer>();

							int tempProgressLevel = jvi.getProgressLevel();

							// The loop builds a separate list holding the same values as
							// db.getScoresFromDb(), which is then sent as l_levels.
							ArrayList<Integer> checkScores = db.getScoresFromDb();

							for (int i = 0; i < checkScores.size(); i++) {
								scores.add ( checkScores.get(i) );
							}

							// Sending TicketS
							String facebookId = userDefaults.getStringForKey("facebookId");
							boolean isPortalLocked = userDefaults.getBooleanForKey("isPortalLocked");

							// The last-but-two argument, false, stops silentResponseHandler from
							// resetting the temporary levels to level 1. The facebookId comes from
							// saved defaults, not from this Graph response.
							updateUserCloud( tempProgressLevel, scores, false, facebookId, isPortalLocked );

							// readRequests does nothing unless sc reports it is ready to read, so
							// calling it on every sync cannot start overlapping request reads.
							readRequests();

							synchronizeUserFBDataV4( true ); // true means want to check if the user is new!

						} else {
							handleParseFBError(error);
						}
					}
				});

			// Requesting Name / ID / Gender / Photo
			Bundle parameters = new Bundle();
			parameters.putString("fields", "name,id,gender,picture.width(100).height(100),permissions");
			usersSyncRequest.setParameters( parameters );
			usersSyncRequest.executeAsync();
			}

		} else {
			// Case 2: No Connection - Logged-IN - RETRIEVES FB INFO && STORED PROGRESS FROM LOCAL DB
			if ( isSessionActive() ) {
				// Getting Current User Facebook UserID
				if ( !AccessToken.getCurrentAccessToken().getUserId().isEmpty()) {

					String defaultUserIdString = AccessToken.getCurrentAccessToken().getUserId();

					// The same keep-or-"me" rule as in parseInitialize's offline branch: the token
					// id replaces sc's id only when sc's id is already non-empty.
					if ( !sc.get_defaultuserid().isEmpty() ) {
                        sc.set_defaultuserid( defaultUserIdString );
					} else {
                        sc.set_defaultuserid( "me" );
                    }
				} else {
                    sc.set_defaultuserid( "me" );
				}

			} else {
                sc.set_defaultuserid( "me" );
			}

			// Retrieving Previous saved Username / provide default in case it is unavailable
			if ( !userDefaults.getStringForKey("defaultUsername").isEmpty() ) {
				String defaultUsernameString = userDefaults.getStringForKey("defaultUsername");

				if ( !sc.get_defaultusername().isEmpty() ) {
                    sc.set_defaultusername( defaultUsernameString );
                    
				} else {
                    sc.set_defaultusername( "Me" );
				}

			} else {
                sc.set_defaultusername( "Me" );
			}

			// The offline path ends by switching the connection off, after the local id and name
			// are in place.
			sc.connectionOff();
		}
	}

	public void parseFacebookLoginV4 (){

        // The friends permission is reset before the login starts. It stays NO_PERMISSION unless a
        // later permissions read or a friends grant changes it. When offline, this reset is the
        // only effect: no dialog and no error popup.
        sc.set_current_friends_permission( Config.friends_Permission.FB_FRIENDS_NO_PERMISSION.ordinal() );

		if ( AppActivity.getStaticObjectJNI().isNetworkAvailable() ) {

			// public_profile and user_friends are asked for together. requestUserFriendsPermission
			// asks again for user_friends alone if it was declined here.
			ArrayList<String> permissions = new ArrayList<String>();
			permissions.add("public_profile");
			permissions.add("user_friends");

			Log.d("MyApp", "parseFacebookLoginV4-1" );
			// Parse's Facebook utilities run the Facebook login and then create or fetch the
			// ParseUser linked to that account, passing it to done.
			ParseFacebookUtils.logInWithReadPermissionsInBackground( AppActivity.getStaticObjectJNI(), permissions, new LogInCallback() {

				public void done(ParseUser user, ParseException err) {

					Log.d("MyApp", "parseFacebookLoginV4-1" );

					// A null user means the login did not complete. When err is also null,
					// handleParseFBError takes its null branch, showing the session popup and
					// calling LoginManager logout.
					if( user == null ) {

						handleParseFBError( err );

						Log.d("MyApp", "parseFacebookLoginV4-b" );
						Log.d("MyApp", "parseFacebookLoginV4-2" + err );

					} else {

						Log.d("MyApp", "parseFacebookLoginV4-3" );

						System.out.print( user.toString() );

						// This login-success flag is read later by createUserCloud and by both
						// response handlers. They use it to overwrite local data once, show popup
						// 6 and clear it again.
						jvi.setIsFacebookLoginSuccesfull(true);

						if ( user.isNew() ) {
							Log.d("MyApp", "User Is New" );

								// isSignedInOnce is set to true by synchronizeUserFBDataV4. Once
								// that has run, a new Parse user gets no bonus. The first time, 10
								// free gems are added and sc is told to give the connect gems.
								if ( !userDefaults.getBooleanForKey("isSignedInOnce") ) {
									Log.d("MyApp", "BoosterAdded" );

									sc.set_giveGemsConnect( true );
									jvi.addFreeGems( 10 );
								}

							// Make sure that the Progress file is empty
							db.set_safeToShowPopUpNewProgress( false );
							synchronizeUserFBDataV4( true ); // true means user is new

						} else {
							Log.d("MyApp", "!userIsNew" );

							// An existing user is synced only when the Parse user is still linked
							// to Facebook. Otherwise the login ends with connectionOn alone.
							if ( ParseUser.getCurrentUser() != null && ParseFacebookUtils.isLinked( ParseUser.getCurrentUser() ) ) {
								Log.d("MyApp", "Mpainei?" );

								// Make sure that the Progress file is correct on if we will do parse overwrite progress or not
								db.set_safeToShowPopUpNewProgress( false );
								synchronizeUserFBDataV4( false ); // false means user is old
							}
						}

                        // Runs after every successful login, before the asynchronous sync started
                        // above has finished.
                        sc.connectionOn();
					}
				}
			});
		}
	}

	public void synchronizeUserFBDataV4 ( final boolean isNew ) {

		// The flag is stored before any asynchronous work starts, so the callback below and a
		// later resetDifferentUserProgress both see the value from this call.
		set_isNewUser( isNew );
		Log.d("MyApp", "synchronizeUserFBDataV4" );

		if( AppActivity.getStaticObjectJNI().isNetworkAvailable() ) {
			Log.d("MyApp", "synchronizeUserFBDataV5" );

			// Main sync callback. The steps run in this order: set the ACL; store the id and name;
			// detect an account change; push progress to the cloud; save the profile picture; read
			// friends permissions and gender.
			GraphRequest getUserFBData = GraphRequest.newMeRequest( AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {

				@Override
				public void onCompleted( JSONObject userData, GraphResponse response ) {

					FacebookRequestError error = response.getError();
					Log.d("MyApp", "synchronizeUserFBDataV5" );

					if ( error == null ) {
						Log.d("MyApp", "synchronizeUserFBDataV6" );
						// ------------------------- //
						String defaultUserId = "me";
						String defaultUsername = "Me";
						String facebookId = "me";
						String checkIfUserIsDif = "";
						boolean isDifferentUser = false;

						ParseUser currentUser = ParseUser.getCurrentUser();

						// Parse Setting Users' ACLs
						ParseACL acl = new ParseACL();
						// The ACL grants public read and write to the current user only, and is
						// then attached to the ParseUser. setDefaultACL(acl, true) also registers
						// it as the default ACL for new Parse objects, with access for the current
						// user.
						ParseACL.setDefaultACL(acl, true);
						acl.setPublicReadAccess(true);
						acl.setWriteAccess(currentUser, true);
						currentUser.setACL(acl);

						// Get Current User Facebook UserID
						try {
							Log.d("MyApp", "synchronizeUserFBDataV7" );
							// If the id cannot be read, defaultUserId keeps "me". Both sc and
							// facebookId then end up with "me" as well.
							defaultUserId = userData.getString("id");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						Log.d("MyApp", "synchronizeUserFBDataV8" );

						// An empty id sends "me" to sc, while facebookId keeps its initial "me"
						// and the empty string is still written to defaultuserid below.
						if ( 0 != defaultUserId.compareTo("") ) {
							facebookId = defaultUserId;
                            sc.set_defaultuserid( defaultUserId );
						} else {
                            sc.set_defaultuserid( "me" );
						}

						// Get Current User Facebook Name
						try {
							defaultUsername = userData.getString("name");
						} catch (JSONException e) {
							// Default name is already set!
						}

						// The name follows the same rule: a missing name keeps "Me", and an empty
						// one sends "Me" to sc but is still saved to defaultUsername below.
						if ( 0 != defaultUsername.compareTo("") ) {
                            sc.set_defaultusername( defaultUsername );
						} else {
                            sc.set_defaultusername( "Me" );
						}

                        // The previous name is read before it is overwritten, so that if the
                        // account changed it can be kept under prevDefaultUsername.
                        String prevDefaultUsername = userDefaults.getStringForKey("defaultUsername");
                        // defaultuserid and facebookId are separate keys. Only facebookId takes
                        // part in the account-change test below.
                        userDefaults.setStringForKey( "defaultuserid", defaultUserId );
                        userDefaults.setStringForKey( "defaultUsername", defaultUsername );

						userDefaults.flush();

						// ------------------------- //

						String userUrl = "";
						// Get Current User Facebook Photo & Saving it to document folder
						try {
							// The picture URL comes from picture.data.url. If it is missing,
							// userUrl stays empty and saveUserProfilePicture writes no file.
							userUrl = userData.getJSONObject("picture").getJSONObject("data").getString("url");
						} catch (JSONException e) {
							e.printStackTrace();
						}

						Log.d("MyApp", "synchronizeUserFBDataV10" );
						// ------------------------- //
						// Copy Levels/Scores
						ArrayList<Integer> levelsScore = new ArrayList<Integer>();

						ArrayList<Integer> checkScores = db.getScoresFromDb();

						for (int i = 0; i < checkScores.size(); i++) {
							levelsScore.add( checkScores.get(i) );
						}

						// New Case: User Not Facebook Signed-IN
						checkIfUserIsDif = userDefaults.getStringForKey("facebookId"); // need to handle null case?

						// The saved facebookId is compared with the id in this response. For
						// example, saved "111" against response "222" saves prevfacebookId "111",
						// sets facebookId "222" and marks a different user. Equal ids skip all of
						// this.
						if ( 0 != checkIfUserIsDif.compareTo( defaultUserId ) ) {
                            userDefaults.setStringForKey( "prevDefaultUsername", prevDefaultUsername );
                            userDefaults.setStringForKey( "prevfacebookId", checkIfUserIsDif );
                            userDefaults.setStringForKey( "facebookId", defaultUserId );

							userDefaults.flush();
							isDifferentUser = true;
						}

						Log.d("MyApp", "synchronizeUserFBDataV11" );
						int tempProgressLevel = jvi.getProgressLevel();

						Log.d("MyApp", "synchronizeUserFBDataV12" );
						boolean isPortalLocked = userDefaults.getBooleanForKey("isPortalLocked");

						Log.d("MyApp", "synchronizeUserFBDataV13" );
						// Always false within this method. Only resetDifferentUserProgress sends
						// true, after the user chooses to reset progress.
						boolean needToResetData = false; // default amount

						// There are three outcomes. The same user goes straight to
						// updateUserCloud. A different user on a device never signed in is marked
						// as signed in and then created or updated in the cloud. A different user
						// after an earlier sign-in opens the multiple-account popup and stops here
						// until resetDifferentUserProgress receives the choice.
						if ( isDifferentUser ) {
							// New Case: User Not Facebook Signed-IN
							if ( !userDefaults.getBooleanForKey("isSignedInOnce") ) {
								Log.d("MyApp", "synchronizeUserFBDatav15" );

                                userDefaults.setBooleanForKey( "isSignedInOnce", true );
                                userDefaults.setStringForKey( "facebookId", defaultUserId );
                                // Both ids are set to the new account, so the next sync of the
                                // same account finds no difference.
                                userDefaults.setStringForKey( "prevfacebookId", defaultUserId );

								userDefaults.flush();

								Log.d("MyApp", "synchronizeUserFBDataV16" );

                                // isNewUser picks the cloud call: createUserCloud for a Parse user
                                // created in this login, updateUserCloud otherwise.
                                if ( get_isNewUser() ) {
									createUserCloud( ParseUser.getCurrentUser().getObjectId(), tempProgressLevel, levelsScore, needToResetData, facebookId, isPortalLocked );

								} else {
									Log.d("MyApp", "synchronizeUserFBDataV17" );

                                    updateUserCloud( tempProgressLevel, levelsScore, needToResetData, facebookId, isPortalLocked );
								}

							} else {
								// Multiple Account Choice!

                                FacebookManagerV4.this.currentUser = userData;
								// While this popup flag is set, createUserCloud, updateUserCloud,
								// updateTicketCloud and updateUserParse do nothing.
								// parseFacebookLogOut also takes its Parse-only logout branch.
								sc.setIsMultipleFacebookAccountPopupActive( true );
								sc.showUpdatedProgressPopup( get_isNewUser() );

								// Keep sign-in info and load current user profile picture!
                                userDefaults.setBooleanForKey( "isSignedInOnce", true );
								userDefaults.flush();

								saveUserProfilePicture( userUrl, defaultUserId );

								// Returning here skips the cloud push, the second picture save,
								// and the friends and gender steps below.
								// resetDifferentUserProgress runs getFriendsPermissions and
								// setGender for choices 1 and 2.
								return; // 100% needed here as the Multiple Choice Case is triggered!
							}

                        } else {
                            updateUserCloud( tempProgressLevel, levelsScore, needToResetData, facebookId, isPortalLocked );
                        }

						// The picture is written as <filesDir>/<id>.png, the same name pattern
						// that removeFacebookPictures deletes and that readRequests uses for
						// sender images.
						saveUserProfilePicture( userUrl, defaultUserId );

						// Get Current User friends list & name/Photo
						getFriendsPermissions( userData );
						// Friends permissions are read again from this response and may start the
						// friends download and request reading. Gender is saved afterwards as m, f
						// or u.
						setGender( userData ); // TEST : gender

					} else {
						Log.d("MyApp", "synchronizeUserFBDataV6" );
						handleParseFBError(error);
					}
				}
			});

			// Requesting Name / ID / Gender / Picture
			Bundle parameters = new Bundle();
			parameters.putString("fields", "name,id,gender,picture.width(100).height(100),permissions");
			getUserFBData.setParameters( parameters );
			getUserFBData.executeAsync();

		} else {
			// AVOID CASE : NO CONNECTION BUT PARSE SYNC EVENTS (WE TAKE INTO ACCOUNT THE PROGRESS FROM THE LOCALDB DUE TO NO AVAILABLE NETWORK)

                // Getting Current User Facebook UserID
                if ( isSessionActive() ) {

                    if ( !AccessToken.getCurrentAccessToken().getUserId().isEmpty() ) {

                        String defaultUserIdString = AccessToken.getCurrentAccessToken().getUserId();

                        // Offline, the same keep-or-"me" rule applies: the token id replaces sc's
                        // id only when sc's id is non-empty.
                        if ( !sc.get_defaultuserid().isEmpty() ) {
                            sc.set_defaultuserid( defaultUserIdString );
                        } else {
                            sc.set_defaultuserid( "me" );
                        }

                    } else {
                        sc.set_defaultuserid( "me" );
                    }

                } else {
                    sc.set_defaultuserid( "me" );
                }

            // Retrieving Previous saved Username / provide default in case it is unavailable
            if ( !userDefaults.getStringForKey("defaultUsername").isEmpty() ) {
                String defaultUsernameString = userDefaults.getStringForKey("defaultUsername");

                if ( !sc.get_defaultusername().isEmpty() ) {
                    sc.set_defaultusername( defaultUsernameString );

                } else {
                    sc.set_defaultusername( "Me" );
                }

            } else {
                sc.set_defaultusername( "Me" );
            }
		}
	}


	/**
	 * Applies the user's choice from the multiple-account popup. Choice 0 and any unknown value
	 * log out and restore facebookId from prevfacebookId. Choice 1 resets the progress, then falls
	 * through to choice 2. Choice 2 adopts the new account from currentUser and pushes to the
	 * cloud.
	 */
	void resetDifferentUserProgress ( boolean isNew, int decision ) {
		// Copy Levels/Scores
		ArrayList<Integer> levelsScore = new ArrayList<Integer>();


		ArrayList<Integer> checkScores = db.getScoresFromDb();

		for (int i = 0; i < checkScores.size(); i++) {
			levelsScore.add( checkScores.get(i) );
		}

		// Copy Progress Level
		int tempProgressLevel = jvi.getProgressLevel();
		boolean needToResetData = false;

		// Choice 1 has no break, so its reset values flow into choice 2's cloud call.
		switch( decision ) {
			case 0: // No Changes
				parseFacebookLogOut(true);
				sc.setIsMultipleFacebookAccountPopupActive(false);

                // parseFacebookLogOut runs while the popup flag is still true, so it logs out of
                // Parse without saving progress. The flag is cleared only afterwards.
                String previousUserId = userDefaults.getStringForKey("prevfacebookId");
                userDefaults.setStringForKey( "facebookId", previousUserId );
                userDefaults.flush();
				break;

			case 1:
				// Reset Progress

				// Empty Data
				if (levelsScore.size() > 0) {
					levelsScore.clear();
				}

				//Otherwise No Way To Use Updated FbId
				levelsScore.add( 0 );
				// For example, local scores [3,2,1] at level 7 become [0] at level 1, sent with
				// needToResetData true so the server reply can reset the local data.
				needToResetData = true;
				tempProgressLevel = 1;
				// ! Continue to case 2 !

			case 2:
				// Accept Change
				String userId = "me";
				try {
					// The id comes from the stored Graph JSON. "me" is used if it is missing.
					userId = currentUser.getString("id");
				} catch (JSONException e) {
					// Default value already set...
				}

                // Both keys are set to the chosen id, so a later synchronizeUserFBDataV4 for this
                // account finds no difference.
                userDefaults.setStringForKey( "facebookId", userId );
                userDefaults.setStringForKey( "prevfacebookId", userId );
                userDefaults.flush();
				// The flag must be cleared before the cloud call, because createUserCloud and
				// updateUserCloud return at once while it is set.
				sc.setIsMultipleFacebookAccountPopupActive(false);

				String facebookId = userDefaults.getStringForKey("facebookId");
				boolean isPortalLocked = userDefaults.getBooleanForKey("isPortalLocked");

				// The isNewUser value stored by the sync that opened the popup decides between
				// create and update. The boolean parameter plays no part in this choice.
				if ( get_isNewUser() ) {
					createUserCloud( ParseUser.getCurrentUser().getObjectId(), tempProgressLevel, levelsScore, needToResetData, facebookId, isPortalLocked );

				} else {
					updateUserCloud( tempProgressLevel, levelsScore, needToResetData, facebookId, isPortalLocked );
				}

				getFriendsPermissions( currentUser ); // TEST-FRIENDS
				setGender( currentUser ); // TEST : gender
				break;

			default:
				// No Changes
				parseFacebookLogOut(true);
				sc.setIsMultipleFacebookAccountPopupActive(false);

                String previousUserIds = userDefaults.getStringForKey("prevfacebookId");
                userDefaults.setStringForKey( "facebookId", previousUserIds );
                userDefaults.flush();
				break;
		}
	}

	/**
	 * Scans permissions.data and stops at the first user_friends entry: "declined" gives
	 * NO_PERMISSION and anything else gives PERMISSION. A missing permissions object is only
	 * logged, and the state is left as it was.
	 */
	void getFriendsPermissions ( JSONObject userData ) {
		try {
			JSONArray permissions2 = userData.getJSONObject("permissions").getJSONArray("data");

			for ( int per = 0 ; per < permissions2.length() ; per++) {
				JSONObject permission = permissions2.getJSONObject(per);
				String individual_permission = permission.getString( "status");
					   individual_permission = permission.getString( "permission");

				if ( 0 == permission.getString("permission").compareTo("user_friends") ){
					if ( 0 == permission.getString("status").compareTo("declined") ) {
                        sc.set_current_friends_permission( Config.friends_Permission.FB_FRIENDS_NO_PERMISSION.ordinal() );
						break;

					} else {
                        sc.set_current_friends_permission( Config.friends_Permission.FB_FRIENDS_PERMISSION.ordinal() );
						break;
					}
				}
			}

		} catch (JSONException exPermissions) {
			exPermissions.printStackTrace();
		}

		// The check reads the state just set, or the earlier one if no user_friends entry was
		// found. Only with the permission granted are the friends download and the request read
		// started.
		if ( userFriendsPermissions() ) {
			if ( 1 == jvi.invitable_enabled()) {

			}
			getFriendsFacebookDataV4();
			readRequests();
		}

        // The user state is set to USERDATA on every path, including when friends permission is
        // missing.
        sc.set_user_fb_current_state( Config.user_State.FB2_STATE_USERDATA.ordinal() );
	}

	/**
	 * Maps the Graph gender to one letter: "male" becomes m, "female" becomes f, and anything
	 * else, including a missing field, becomes u. The result is saved under the gender key.
	 */
	void setGender ( JSONObject userData ) {
		String gender = "u";
		try {
			gender = userData.getString("gender");
		} catch(JSONException errGender) {
			// Default value already set...
		}

		if (0 == gender.compareTo("male")) {
			gender = "m";
		} else if (0 == gender.compareTo("female")) {
			gender = "f";
		} else {
			gender = "u";
		}
        userDefaults.setStringForKey( "gender", gender );
        userDefaults.flush();
	}


	/**
	 * Logout entry. When offline, nothing happens at all. isError true means a silent logout: no
	 * popup 34, and the request and ticket lists plus the message request file are kept.
	 */
	public void parseFacebookLogOut ( final boolean isError ) {

		if ( AppActivity.getStaticObjectJNI().isNetworkAvailable() ) {
			// Copy Levels/Scores
			ArrayList<Integer> scores = new ArrayList<Integer>();

			int tempProgressLevel = jvi.getProgressLevel();

			ArrayList<Integer> checkScores = db.getScoresFromDb();

			for (int i = 0; i < checkScores.size(); i++) {
				scores.add( checkScores.get(i) );
			}


			// During an account switch the Parse user is logged out without saving local progress.
			if ( sc.getIsMultipleFacebookAccountPopupActive() ) {
				// forced sign-out just to overwrite userdefaults

				// Multiple Facebook Accounts Case
				ParseUser.logOutInBackground(new LogOutCallback() {
					@Override
					public void done(ParseException er) {
						if (er != null) {
							er.printStackTrace();
						}
					}
				});

			} else {
				// Normal Case
				boolean isPortalLocked = userDefaults.getBooleanForKey("isPortalLocked");
				// In the normal case updateUserParse saves level, progress_level and ticketMode
				// onto the ParseUser and logs out of Parse only after that save succeeds. If the
				// save fails, the Parse user stays logged in.
				updateUserParse( tempProgressLevel, scores, isPortalLocked );
			}

			// Must run before the id reset below and before db.deleteFriendsAndScoreRecords,
			// because it reads sc.get_defaultuserid() and db.getFriendsIDs() to build the file
			// names to delete.
			removeFacebookPictures();

			// Clearing fb username 7 user id
            sc.clear_defaultusername();
            // The id and name return to the placeholders "Me" and "me" used by the offline paths.
            sc.set_defaultusername( "Me" );
            sc.clear_defaultuserid();
            sc.set_defaultuserid( "me" );

			// On a user-chosen logout the mail requests and the ticket list are emptied. An error
			// logout keeps them.
			if (!isError) {
				// Making sure that the requests list is empty
                jvi.clear_mailRequests();
                sc.clear_ticketSystem();
			}

			// Remove SSO cookies as well so that current users logged in with FB are logged out.
			LoginManager.getInstance().logOut();

            // Resetting the friends data state to TO_DOWNLOAD lets the next
            // getFriendsFacebookDataV4 start. The NOT_CONNECTED state also stops
            // saveFriendsProfilePictures loops that are still running.
            sc.set_current_friends_permission( Config.friends_Permission.FB_FRIENDS_NO_PERMISSION.ordinal() );
            sc.set_friendsDataState( Config.friends_Data_State.FRIENDS_DATA_TO_DOWNLOAD.ordinal() );
            sc.set_user_fb_current_state( Config.user_State.FB2_STATE_NOT_CONNECTED.ordinal() );
            db.deleteFriendsAndScoreRecords();
            // Zero makes the next timeStamp handling store the server time without comparing it
            // against a threshold.
            sc.set_lastUpdatedAt( 0L ); // set it OUTSIDE the thread below

			// The logout popup is posted to the GL thread, and only for a user-chosen logout.
			AppActivity.getStaticObjectJNI().runOnGLThread(new Runnable(){
				public void run() {
					if (!isError) {
                        jvi.showPopUp( 34 );
					}
				}
			});

			sc.connectionOff();
			if (!isError) {
                jvi.filterMessageRequestFileLogOut();
			}
            jvi.setIsFacebookLoginSuccesfull( false );
		}
	}

	/**
	 * Calls the Parse cloud function createUser with objectId, p_level, l_levels and ticketValue.
	 * The objectId sent is read from ParseUser.getCurrentUser(). The isNew argument carries the
	 * callers' needToResetData, and facebookId is not sent.
	 */
	public void createUserCloud ( final String objectId, final int progressLevel, final ArrayList<Integer> scores, final boolean isNew, final String facebookId, final boolean isTicketMode ) {

				Log.d("MyApp", "createUserCloud" );

		// During an account switch nothing is sent. Offline, sc.wifiLost is called instead.
		if ( !sc.getIsMultipleFacebookAccountPopupActive() ) {

			if ( !AppActivity.getStaticObjectJNI().isNetworkAvailable() ) {
				sc.wifiLost();

			} else {
				int portalMode = TicketMode( isTicketMode );

				Map<String, Object> createUserCloudParameters = new HashMap<String, Object>();
				createUserCloudParameters.put( "objectId", ParseUser.getCurrentUser().getObjectId() );
				createUserCloudParameters.put( "p_level", progressLevel );
				createUserCloudParameters.put( "l_levels", scores );
				createUserCloudParameters.put( "ticketValue", portalMode );

				ParseCloud.callFunctionInBackground( "createUser", createUserCloudParameters, new FunctionCallback<Object>() {
					public void done( Object result, ParseException error ) {
						HashMap<String, Object> response = (HashMap<String, Object>) result;

						if ( error == null ) {
							// Server Response
							try {

								// Only a Data value of "Sync" leads to further work. With isNew,
								// the temporary levels become [0] at level 1 and overwriting is
								// allowed. Then, only in the login flow, the local data is
								// overwritten, popup 6 shown and the login flag cleared.
								if ( 0 == response.get( "Data" ).toString().compareTo( "Sync" ) ) {
									if ( isNew ) {
											sc.tempParseLevels_Clear();
											sc.tempParseLevels_PushBack( 0 );
											sc.tempProgressLevel( 1 );
										db.set_dbReadyToOverwriteData( true );
									}

									if ( jvi.getIsFacebookLoginSuccesfull() ) {
										db.overwriteLocalDataWithParseData( false );
                                        jvi.showPopUp( 6 );
                                        jvi.setIsFacebookLoginSuccesfull( false );
                                        sc.didFinishConnectingWithFacebook();
									}
								}

							} catch ( Exception ex ) {
								// A reply without a Data key throws here and is only logged, so
								// local data stays unchanged.
								ex.printStackTrace();
							}

						} else {
							handleParseFBError( error );
						}
					}
				});
			}
		}
	}

	/**
	 * Turns the portal-locked boolean into the integer sent as ticketValue or saved as ticketMode:
	 * true gives 1, false gives 0.
	 */
	public int TicketMode ( boolean isTicketMode ) {
		int portalMode = 0;

		if ( isTicketMode ) {
			portalMode = 1;
		}
		return portalMode;
	}

	/**
	 * The reverse of TicketMode: only 1 gives true, so 0, 2 or -1 all give false.
	 */
	public boolean TicketModeInt ( int isTicketMode ) {
		boolean isPortalLocked = false;

		if ( isTicketMode == 1 ) {
			isPortalLocked = true;
		}
		return isPortalLocked;
	}

	/**
	 * Calls the cloud function updateUser. Nothing is sent during an account switch. Offline calls
	 * sc.wifiLost, and a device never signed in or without a token calls sc.connectionOff. isNew
	 * carries needToResetData into the response handling.
	 */
	public void updateUserCloud ( final int progressLevel, final ArrayList<Integer> scores, final boolean isNew, final String facebookId, final boolean isTicketMode ) {

		if ( !sc.getIsMultipleFacebookAccountPopupActive() ) {

			Log.d("MyApp", "updateUserCloud" );

			if ( !AppActivity.getStaticObjectJNI().isNetworkAvailable() ) {
				sc.wifiLost();

			} else if( userDefaults.getBooleanForKey("isSignedInOnce") && isSessionActive() ) {

				// The syncing indicator and flag are started only for background syncs, not right
				// after a fresh login, when the login flow shows popup 6 instead.
				if (!jvi.getIsFacebookLoginSuccesfull()) {
					sc.startSyncing();
					sc.set_isSyncKirkiloui( true );
				}

				final int portalMode = TicketMode(isTicketMode);
				// ABC_CAT is sent as -1 when unset. The server's abc_id reply is stored back into
				// ABC_CAT by the handlers below.
				int abcUserCategory = userDefaults.getIntegerForKeyWithDefaultValue("ABC_CAT", -1); // default = -1
				Log.d("MyApp", "updateUserCloud1" );

				Map<String, Object> updateUserCloudParameters = new HashMap<String, Object>();
				updateUserCloudParameters.put( "objectId", ParseUser.getCurrentUser().getObjectId());
				updateUserCloudParameters.put( "p_level", progressLevel);
				updateUserCloudParameters.put( "l_levels", scores);
				updateUserCloudParameters.put( "abc_id", abcUserCategory );
				updateUserCloudParameters.put( "facebookId", facebookId );
				updateUserCloudParameters.put( "ticketValue", portalMode);

				Log.d("MyApp", "updateUserCloud2" + ParseUser.getCurrentUser().getObjectId() + " " + progressLevel + " " + scores + " " + facebookId + " " + portalMode);

				try {
					ParseCloud.callFunctionInBackground("updateUser", updateUserCloudParameters, new FunctionCallback<Object>() {

						public void done(Object response, ParseException error) {

							Log.d("MyApp", "updateUserCloud3" );

                            // Reset on every reply, before a handler may set it true again from
                            // PortalStatus.
                            jvi.portalStatusChangedCloud( false );

							if (error == null) {
								Log.d("MyApp", "updateUserCloud4" );
								// Server Response
								try {

									Log.d("MyApp", "updateUserCloud5");
									// The reply is first handled as a HashMap. Any exception
									// inside silentResponseHandler, not only a failed cast, leads
									// to a second attempt that treats the reply as a ParseUser.
									HashMap<String, Object> silentResponse = (HashMap<String, Object>) response;

								silentResponseHandler( silentResponse );

								} catch (Exception ex) {
									ex.printStackTrace();

									try {
										Log.d("MyApp", "updateUserCloud6" );
										ParseUser userSyncResponse = (ParseUser) response;
										parseUserResponseHandler( userSyncResponse );

									} catch ( Exception ex2 ) {
										ex2.printStackTrace();
									}
								}

								Log.d("MyApp", "updateUserCloud7" );
								// After either handler, the state becomes USERDATA. The connection
								// is switched on only with friends permission, and syncing ends as
								// successful.
								sc.set_user_fb_current_state( Config.user_State.FB2_STATE_USERDATA.ordinal() );
								if (userFriendsPermissions()) {
									Log.d("MyApp", "updateUserCloud8" );
									sc.connectionOn();
								}
								sc.set_isSyncKirkiloui( false );
								sc.endSyncing( true );

							} else {

								// SCRIPT_ERROR means the cloud function failed, so the user is
								// created instead, with ticket mode false. Syncing is still
								// reported as successful.
								if (error.getCode() == ParseException.SCRIPT_ERROR) {
									// The cloud update failed: create the user instead

									createUserCloud(ParseUser.getCurrentUser().getObjectId(), progressLevel, scores, isNew, facebookId, false );

                                    // Syncing ends here without waiting for the createUserCloud
                                    // reply.
                                    sc.set_isSyncKirkiloui( false );
                                    sc.endSyncing( true );

								} else {
									// There has been an error with Parse or Network! Please Connect ;)
									handleParseFBError(error);

                                    sc.set_isSyncKirkiloui( false );
                                    sc.endSyncing( false );
								}
							}
						}

						// ------------------------------------------------------------------------ \\
						// Syncing: Handling Updates from Parse
						// ------------------------------------------------------------------------ \\
						private void silentResponseHandler( HashMap<String, Object> response) {
							// Every reply key is optional and skipped when null: timeStamp,
							// abc_id, Tickets, PortalStatus with ticketMode, and giftGems with
							// giftMessage. The reset and login-finish steps at the end run
							// regardless of which keys were present.
							Log.d("MyApp", "updateUserCloud9" );
							if (response.get("timeStamp") != null) {
								try {
									Log.d("MyApp", "updateUserCloud10" );
									// This pattern matches Java's Date.toString() output, which is
									// always in English.
									Date updatedAt = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.US).parse(response.get("timeStamp").toString());

									// Friends are fetched again only when the server time differs
									// from the stored one by more than the threshold, compared as
									// a millisecond difference. For example, stored 1,000,000,
									// current 1,400,000 and threshold 300,000 stores the new time
									// and refetches. A difference of 200,000 changes nothing, so
									// the gap keeps being measured from the last refresh.
									long storedTime = sc.get_lastUpdatedAt();
									long currentTime = updatedAt.getTime();

									Log.v("UpdateUserCloud",  "Stored: " + Long.toString(storedTime) + "|Current:" + Long.toString(currentTime) );

									if ( storedTime > 0 ){
										Log.d("MyApp", "updateUserCloud11" );
										long sec = Math.abs ( currentTime - storedTime );
										if ( sec < 0 ) {
											sec = 0;
                                            sc.set_lastUpdatedAt( currentTime );
										}

										if ( sec > jvi.get_friends_data_time_threshold() ) {
											Log.d("MyApp", "updateUserCloud12" );
                                            sc.set_lastUpdatedAt( currentTime );

											if (userFriendsPermissions()) {
												getFriendsFacebookDataV4();
											}
										}
									} else {
                                        sc.set_lastUpdatedAt( currentTime );
									}

								} catch ( Exception ex ) {
									ex.printStackTrace();
								}
							}

							// Getting PF Column Data
							if (response.get("abc_id") != null) {
								Log.d("MyApp", "updateUserCloud13" );
								// A non-numeric abc_id throws here, which ends this handler and
								// starts the ParseUser attempt.
								int abcCloudIDInt = Integer.parseInt(response.get("abc_id").toString());

                                userDefaults.setIntegerForKey("ABC_CAT", abcCloudIDInt);
								userDefaults.flush();
							}

							if (response.get("Tickets") != null) {
								Log.d("MyApp", "updateUserCloud14" );
								Log.d("FacebookManagerV4", "updateUserCloud - Tickets:" + response.get("Tickets").toString() );
								// Each non-empty ticket string is passed to jvi.checkTickets.
								// Empty strings are skipped.
								ArrayList<String> tickets = (ArrayList<String>) response.get("Tickets");

								for (int i = 0; i < tickets.size(); i++) {
									if (!tickets.get(i).isEmpty()) {
                                        jvi.checkTickets( tickets.get(i) );
									}
								}
							}

							Log.d("FacebookManagerV4", "" + response);
							if (response.get("PortalStatus") != null) {
								// Only a positive PortalStatus is applied, and then ticketMode
								// must be present in the same reply. A ticketMode of 1 gives a
								// locked portal.
								if (Integer.parseInt(response.get("PortalStatus").toString()) > 0) {

									Log.d("FacebookManagerV4", "updateUserCloud - PortalSTatus:" + response.get("PortalStatus").toString() );

									// The current progress level is copied into the temporary
									// level before the portal change is reported, so the change is
									// applied at the player's present level.
									int isPortalLocked = Integer.parseInt( response.get("ticketMode").toString() );
									boolean isPortal = TicketModeInt( isPortalLocked );

                                    sc.tempProgressLevel(jvi.getProgressLevel());
                                    jvi.portalStatusChangedCloud(true);
                                    jvi.tempPortalStatus(isPortal);
								}
							}

							// The default thank-you text is used unless the server sends
							// giftMessage.
							if (response.get("giftGems") != null) {
								String giftMessage = "Thank you for your feedback! Free Gems credited to your account!";
								if (response.get("giftMessage") != null) {
									giftMessage = response.get("giftMessage").toString();
								}

								int giftGems = Integer.parseInt( response.get("giftGems").toString() );

								// Zero or negative gems show nothing and add nothing. Otherwise an
								// alert built on appActivity is shown and the gems are added.
								if (giftGems > 0) {
									AlertDialog.Builder alertDialog = new AlertDialog.Builder( appActivity );

									alertDialog.setTitle("Magic Gifts!");
									alertDialog.setMessage( giftMessage );

									alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											dialog.cancel();
										}
									});

									alertDialog.setIcon( AppActivity.getContext().getApplicationInfo().loadIcon( AppActivity.getContext().getPackageManager() ) );
									AlertDialog alert = alertDialog.create();
									alert.show();
                                    jvi.addFreeGems( giftGems );
								}
							}

							// Register Event and Enable Popup
							if ( isNew ) {
								// Only a reset request (isNew) prepares level 1 with a single 0
								// score. The local data is overwritten immediately only in the
								// login flow.
								db.set_dbReadyToOverwriteData( true );
								sc.tempParseLevels_Clear();
								sc.tempProgressLevel( 1 );
								sc.tempParseLevels_PushBack( 0 );

								if (jvi.getIsFacebookLoginSuccesfull()) {
									db.overwriteLocalDataWithParseData( false );
								}
							}

							// Finishes the login flow once. Clearing the flag keeps later syncs
							// from showing popup 6 again.
							if (jvi.getIsFacebookLoginSuccesfull()) {
                                sc.didFinishConnectingWithFacebook();

                                jvi.showPopUp(6);
                                jvi.setIsFacebookLoginSuccesfull( false );
							}
						}

						private void parseUserResponseHandler ( ParseUser response ) {
							// Reads the same optional keys as silentResponseHandler, but from
							// ParseUser fields. It also copies progress_level and level into the
							// temporary buffers and allows overwriting unconditionally, not only
							// when a reset was asked for.
							if (response.get("timeStamp") != null) {
								try {
									Date updatedAt = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy").parse(response.get("timeStamp").toString());

									long storedTime = sc.get_lastUpdatedAt();
									long currentTime = updatedAt.getTime();

									Log.v("UpdateUserCloud",  "Stored: " + Long.toString(storedTime) + "|Current:" + Long.toString(currentTime) );

									if ( storedTime > 0 ) {
										long sec = Math.abs ( currentTime - storedTime );
										if (sec < 0) {
											sec = 0;
                                            sc.set_lastUpdatedAt( currentTime );
										}

										if ( sec > jvi.get_friends_data_time_threshold() ) {
                                            sc.set_lastUpdatedAt( currentTime );

											if (userFriendsPermissions()){
                                                getFriendsFacebookDataV4();
											}
										}
									} else {
                                        sc.set_lastUpdatedAt( currentTime );
									}

								} catch ( Exception ex ) {
									ex.printStackTrace();
								}
							}

							// Getting PF Column Data
							if (response.get("abc_id") != null) {
								int abcCloudIDInt = Integer.parseInt(response.get("abc_id").toString());

								userDefaults.setIntegerForKey("ABC_CAT", abcCloudIDInt);
								userDefaults.flush();
							}

							if (response.get("Tickets") != null) {
								Log.d("FacebookManagerV4", "updateUserCloud - Tickets:" + response.get("Tickets").toString() );

								ArrayList<String> tickets = (ArrayList<String>) response.get("Tickets");

								for (int i = 0; i < tickets.size(); i++) {
									if (!tickets.get(i).isEmpty()) {
                                        jvi.checkTickets( tickets.get(i) );
									}
								}
							}

							if (response.get("PortalStatus") != null) {
								if (Integer.parseInt(response.get("PortalStatus").toString()) > 0) {

									Log.d("FacebookManagerV4", "updateUserCloud - PortalSTatus:" + response.get("PortalStatus").toString() );

									int isPortalLocked = Integer.parseInt( response.get("ticketMode").toString() );
									boolean isPortal = TicketModeInt( isPortalLocked );

                                    sc.tempProgressLevel(jvi.getProgressLevel());
                                    jvi.portalStatusChangedCloud(true);
                                    jvi.tempPortalStatus(isPortal);
								}
							}

							if (response.get("giftGems") != null) {
								String giftMessage = "Thank you for your feedback! Free Gems credited to your account!";

								if (response.get("giftMessage") != null) {
									giftMessage = response.get("giftMessage").toString();
								}

								int giftGems = Integer.parseInt(response.get("giftGems").toString());

								if (giftGems > 0) {
									AlertDialog.Builder alertDialog = new AlertDialog.Builder( appActivity );

									alertDialog.setTitle("Magic Potions Castle!");
									alertDialog.setMessage( giftMessage );

									alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											dialog.cancel();
										}
									});

									alertDialog.setIcon(AppActivity.getContext().getApplicationInfo().loadIcon( AppActivity.getContext().getPackageManager()));
									AlertDialog alert = alertDialog.create();
									alert.show();
                                    jvi.addFreeGems(giftGems);
								}
							}

							// The buffers are cleared before refilling. A missing progress_level
							// or level is caught on its own, so the other value is still applied.
							sc.tempParseLevels_Clear();

							try {
								 sc.tempProgressLevel( Integer.parseInt( response.get("progress_level").toString() ) );

							} catch ( Exception e ) {
								e.printStackTrace();
							}

							try {
								ArrayList<Integer> levels = (ArrayList<Integer>) response.get("level");

								for (int i=0; i < levels.size(); i++) {
									sc.tempParseLevels_PushBack( levels.get(i) );
								}
							} catch ( Exception e ) {
								e.printStackTrace();
							}

							// Overwriting is allowed on every ParseUser reply, but the local data
							// is replaced right away only in the login flow.
							db.set_dbReadyToOverwriteData( true );

							if (jvi.getIsFacebookLoginSuccesfull()) {
                                sc.didFinishConnectingWithFacebook();

								db.overwriteLocalDataWithParseData( false );

								jvi.showPopUp(6);
                                jvi.setIsFacebookLoginSuccesfull( false );
							}
						}
						// ------------------------ end ----------------------- \\
					});

				} catch ( Exception ex ) {
					ex.printStackTrace();
				}

			} else {
                sc.connectionOff();
			}
		}
	}

	/**
	 * A direct ParseUser save, not a cloud call, used by the normal logout path. It is skipped
	 * during an account switch or when no Parse user exists.
	 */
	public void updateUserParse ( final int progressLevel, final ArrayList<Integer> scores, final boolean isTicketMode ) {

		if ( !sc.getIsMultipleFacebookAccountPopupActive() && ParseUser.getCurrentUser() != null ) {
			int portalMode = TicketMode(isTicketMode);

			// The same field names that getFriendsParseDataV4 reads back for friends: level and
			// progress_level.
			ParseUser.getCurrentUser().put("level", scores);
			ParseUser.getCurrentUser().put("progress_level", progressLevel);
			ParseUser.getCurrentUser().put("ticketMode", portalMode);

			ParseUser.getCurrentUser().saveInBackground( new SaveCallback() {
				@Override
				public void done (ParseException error) {
					if ( error == null ) {
						// Logging out of Parse waits for a successful save, so the save still runs
						// under the current user's session.
						ParseUser.logOutInBackground(new LogOutCallback() {
							public void done ( ParseException er ) {
								if ( er != null ) {
									er.printStackTrace();
								}
							}
						});
					}
				}
			});
		}
	}

	/**
	 * Sends the current tickets to the cloud function ticketManager with facebookId and objectId.
	 * It is skipped during an account switch, and offline only sc.wifiLost is called.
	 */
	public void updateTicketCloud () {

		if ( !sc.getIsMultipleFacebookAccountPopupActive() ) {
			Log.d("MyApp", "Dame" );

			if ( !AppActivity.getStaticObjectJNI().isNetworkAvailable() ) {
				sc.wifiLost();

			} else {
				String facebookId = userDefaults.getStringForKey("facebookId");
				ArrayList<String> tickets = jvi.getTickets();

				if ( !AppActivity.getStaticObjectJNI().isNetworkAvailable() ) {
                    sc.counterRequestMailbox( 1 );
                    jvi.respondRequestMailbox( "keys", false );

				} else {
                    // The mailbox counter is raised before the asynchronous call. A successful
                    // reply then answers keys with true.
                    sc.counterRequestMailbox( 1 );

					// Inialize Parameters
					Map<String, Object> updateTicketCloudParameters = new HashMap<String, Object>();
					updateTicketCloudParameters.put( "facebookId", facebookId );
					updateTicketCloudParameters.put( "objectId", ParseUser.getCurrentUser().getObjectId() );
					updateTicketCloudParameters.put( "tickets", tickets );

					ParseCloud.callFunctionInBackground( "ticketManager", updateTicketCloudParameters, new FunctionCallback<Object>() {

						public void done( Object response, ParseException error ) {
							ArrayList<String> queriedTickets = new ArrayList<String>();

							try {
								queriedTickets = (ArrayList<String>) response;
							} catch (Exception ex) {
								ex.printStackTrace();
							}

							// An error gives no reply to respondRequestMailbox.
							if (error == null) {
								// Response Code
                                jvi.respondRequestMailbox( "keys", true );
							}
						}
					});
				}
			}
		}
	}

	/**
	 * True only when the stored state equals the PERMISSION ordinal. Any other value, including a
	 * never-set one, gives false.
	 */
	public boolean userFriendsPermissions () {
		if ( sc.get_current_friends_permission() == Config.friends_Permission.FB_FRIENDS_PERMISSION.ordinal() ) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Asks again for user_friends alone through the Parse Facebook login. askForFriendsRequest is
	 * true while the dialog is open and is set back to false in both outcomes.
	 */
	public void requestUserFriendsPermission () {
        sc.askForFriendsRequest( true );
		ArrayList<String> permissions = new ArrayList<String>();
		permissions.add("user_friends");

		ParseFacebookUtils.logInWithReadPermissionsInBackground( AppActivity.getStaticObjectJNI(), permissions, new LogInCallback() {
			public void done(ParseUser user, ParseException error) {

				// A granted permission refreshes friends and requests and shows popup 6.
				if ( error == null && user != null ) {
                    sc.set_current_friends_permission( Config.friends_Permission.FB_FRIENDS_PERMISSION.ordinal() );
					// Refresh the Friends List
					getFriendsFacebookDataV4();
					readRequests();
					// Set askForFriendsRequest to false
                    sc.askForFriendsRequest( false );
					// Respond back
                    jvi.showPopUp( 6 );

				} else {
                    // A refusal, a cancel or an error sets NO_PERMISSION and shows error popup 10
                    // with message pair 10.
                    sc.set_current_friends_permission( Config.friends_Permission.FB_FRIENDS_NO_PERMISSION.ordinal() );
                    sc.askForFriendsRequest( false );
					handleRequestFriendsPermissionError ();
				}
			}
		});
	}

	// ------------------------------------------------------------------------ \\
	// Main Functions
	// ------------------------------------------------------------------------ \\
	public void getInvitableFriends () {

		// Graph request for invitable friends. It starts as a /me request, but the graph path set
		// below replaces /me with me/invitable_friends.
		GraphRequest invitableFriendsData = GraphRequest.newMeRequest( AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {

			@Override
			public void onCompleted( JSONObject userData, GraphResponse response ) {

				FacebookRequestError errorInvitableFriendsData = response.getError();

				if ( errorInvitableFriendsData == null ) {

					try {
						JSONArray friendsArr = userData.getJSONArray("data");

						ArrayList<StructureTypes.invitableFriend> friendIDsVec = new ArrayList<StructureTypes.invitableFriend>();

						// Each pass appends exactly one entry, so get(i) is the entry just added.
						// A failing getString aborts the whole list, and nothing is passed to sc.
						for( int i = 0; i < friendsArr.length() ; i++) {
							JSONObject friendObj = friendsArr.getJSONObject(i);
							friendIDsVec.add( structureTypes.createinvitableFriend() );

							String userFBId = friendObj.getString("id");
							friendIDsVec.get(i).userId = userFBId;

							String userName = friendObj.getString("name");
							friendIDsVec.get(i).name = userName;
						}

                        sc.set_invitationFriendsStructure( friendIDsVec );
                        sc.saveInvitationsHaveBeenSent();
					}
					catch( Exception exInvitableFriends ) {
						exInvitableFriends.printStackTrace();
					}

				} else {
					handleParseFBError( errorInvitableFriendsData );
				}
			}
		});

		Bundle params = new Bundle();
		params.putString("fields", "name,id,picture.width(100).height(100)");
		params.putString("limit", "500");
		// Up to 500 entries are asked for, each with id, name and a 100x100 picture.
		invitableFriendsData.setGraphPath("me/invitable_friends");
		invitableFriendsData.setParameters( params );
		invitableFriendsData.executeAsync();
	}

	public void getFriendsFacebookDataV4 () {
		// Fetches friends from the /me friends edge, limited to 500. It builds friendsdata
		// entries, sorts them by id, starts their picture downloads and then matches them against
		// Parse records in getFriendsParseDataV4.
		GraphRequest friendsData = GraphRequest.newMeRequest( AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
				@Override
				public void onCompleted( JSONObject userData, GraphResponse response ) {

					FacebookRequestError error = response.getError();
					// DOWNLOADING blocks overlapping downloads. It goes back to TO_DOWNLOAD on a
					// Graph error or unreadable answer here, on a Parse query error in
					// getFriendsParseDataV4 and on logout.
					if ( sc.get_friendsDataState() != Config.friends_Data_State.FRIENDS_DATA_DOWNLOADING.ordinal() ) {
						// Start Syncing
						ArrayList<StructureTypes.friendsdata> friendstruct = new ArrayList<StructureTypes.friendsdata>();
						sc.set_friendsDataState( Config.friends_Data_State.FRIENDS_DATA_DOWNLOADING.ordinal() );

						if (error == null) {
								try {

									int i = 0;
									int i_finals = 0;
									JSONArray friendsArr = userData.getJSONObject("friends").getJSONArray("data");

									ArrayList<String> friendsId = new ArrayList<String>();
									ArrayList<String> friendsUrl = new ArrayList<String>();
									ArrayList<String> picturesId = new ArrayList<String>();

									// Each friend is appended first and removed again when the id
									// is empty or missing, or the name is missing. friendsId is
									// kept in step with it. A missing picture keeps the friend but
									// adds no URL, so friendsUrl and picturesId stay paired. For
									// example, three friends where the second has no name leave
									// the first and third.
									for (i = 0; i < friendsArr.length(); i++) {
										JSONObject friendObj = friendsArr.getJSONObject(i);

										friendstruct.add( structureTypes.createFriendsdata());
										try {
											String userid = friendObj.getString("id");

											if ( 0 == userid.compareTo("") ) {
												friendstruct.remove(friendstruct.size() - 1);
											} else {

												friendsId.add(userid);
												friendstruct.get(friendstruct.size() - 1).friendid = userid;

												try {
													String usernameString = friendObj.getString("name");
                                                    friendstruct.get(friendstruct.size() - 1).name = usernameString;

													try {
														String imageURL = friendObj.getJSONObject("picture").getJSONObject("data").getString("url");
														friendsUrl.add(imageURL);
														picturesId.add(userid);

													} catch (Exception exUrl) {
														exUrl.printStackTrace();
													}

												} catch (Exception exUserName) {
													// No name: drop this friend
													friendstruct.remove(friendstruct.size() - 1);
													// The id was added before the name was read, so it
													// is removed again here to keep friendsId equal to
													// the ids kept in friendstruct.
													friendsId.remove(friendsId.size() - 1);
												}
											}
										} catch (Exception exUserId) {
											// No ID means no data
											friendstruct.remove(friendstruct.size() - 1);
										}
									}

									// The loop counter equals the number of entries in
									// friends.data, so friends dropped above are still counted.
									i_finals = i;

									if ( i_finals < 0 ) {
										i_finals = 0;
									}

									Log.d("friendsPlayed", "friendsPlayed" + i_finals);
                                    // The raw count is reported, then achievements are flagged for
                                    // update and synced.
                                    sc.friendsPlayed(i_finals);

									AppActivity.getStaticObjectJNI().isUpdateAchievementsNeed = true;
                                    sc.saveAndSyncAchievements();

									// Sorting by id with compareToIgnoreCase gives the same order
									// in which getFriendsParseDataV4 sorts the Parse rows. Its
									// matching loop depends on both lists being in that order.
									Collections.sort(friendstruct, new Comparator<StructureTypes.friendsdata>() {
										@Override
										public int compare(StructureTypes.friendsdata friend1, StructureTypes.friendsdata friend2) {
											return friend1.friendid.compareToIgnoreCase(friend2.friendid);
										}
									});

									// Picture downloads and the Parse query start together.
									// friendsId is passed unsorted, since it is only used as a set
									// in whereContainedIn.
									saveFriendsProfilePictures(friendsUrl, picturesId);
									getFriendsParseDataV4( friendsId, friendstruct );


								} catch (Exception friendErrorCatch) {
									friendErrorCatch.printStackTrace();
									// Any failure in parsing, such as a missing friends key,
									// returns the state to TO_DOWNLOAD so a later call can try
									// again.
									sc.set_friendsDataState( Config.friends_Data_State.FRIENDS_DATA_TO_DOWNLOAD.ordinal() );
								}

						} else {
							sc.set_friendsDataState( Config.friends_Data_State.FRIENDS_DATA_TO_DOWNLOAD.ordinal() );
							handleParseFBError(error);
						}
					}

				}
			});

			Bundle parameters = new Bundle();
			parameters.putString("fields", "friends.limit(500){id,name,picture.width(100).height(100)}");
			friendsData.setParameters( parameters );
			friendsData.executeAsync();
	}


	/**
	 * Matches the Facebook friends list against Parse users by fbId and writes each match's
	 * progress level, scores and update date into friendstruct. Friends without a Parse record are
	 * removed before the list is passed to sc.
	 */
	public void getFriendsParseDataV4( ArrayList<String> friendsId, final ArrayList<StructureTypes.friendsdata> friendstruct ) {
		ParseQuery<ParseUser> getParseFriendsData = ParseUser.getQuery();
		getParseFriendsData.setLimit(500);
		getParseFriendsData.whereContainedIn( "fbId", friendsId );
		// Only fbId, progress_level and level are fetched. The update date comes from
		// getUpdatedAt.
		getParseFriendsData.selectKeys( Arrays.asList( "fbId" , "progress_level" , "level" ) );

		getParseFriendsData.findInBackground( new FindCallback<ParseUser>() {

			@Override
			public void done( List<ParseUser> objects, ParseException error ) {

				if ( error != null ){
					handleParseFBError( error );

					sc.set_friendsDataState( Config.friends_Data_State.FRIENDS_DATA_TO_DOWNLOAD.ordinal() );

				} else {
					try {

						int counter = 0;
						ArrayList<Integer> tempLevelScore = new ArrayList<Integer>();

					int activeFriends = 0;
					int storedFriends = 0;

					// The count saved earlier is the baseline for the friends-count record below.
					// It stays 0 when the key is 0 or less.
					if (userDefaults.getIntegerForKey("userFriends") > 0) {
						storedFriends = userDefaults.getIntegerForKey("userFriends");
					}

						// Rows are sorted case-insensitively by fbId, the same order friendstruct
						// was sorted in.
						Collections.sort(objects, new Comparator<ParseUser>() {
						@Override
						public int compare(ParseUser friend1, ParseUser friend2) {
							return friend1.getString("fbId").compareToIgnoreCase( friend2.getString("fbId") );
						}
					});

						// For each Parse row, friendstruct entries in front of it are removed
						// until the ids match. For example, friendstruct [a,b,c] with rows [a,c]
						// removes b when the counter is 1, leaving [a,c].
						for (counter = 0; counter < objects.size(); counter++) {
							//Handling missing users: swipe values from friendstruct, making it align with parse data
							while (objects.get( counter ).getString( "fbId" ).compareTo( friendstruct.get( counter ).friendid ) != 0) {
								//Remove the stored data, and update the counter
								friendstruct.remove( counter );
							}

							// progress_level is read through toString and parseInt, so any numeric
							// type stored on the server is accepted.
							int progressLevel = Integer.parseInt( objects.get( counter ).get( "progress_level" ).toString() );
							friendstruct.get( counter ).current_level = progressLevel;
							friendstruct.get( counter ).levelscore.clear();

							@SuppressWarnings( "unchecked" )
							ArrayList<Integer> scores = (ArrayList<Integer>) objects.get( counter ).get( "level" );
							Date date = objects.get( counter ).getUpdatedAt();
							// The date is written with the same pattern as Date.toString, the
							// pattern the timeStamp handlers parse.
							String stringDate = new SimpleDateFormat( "EEE MMM dd HH:mm:ss z yyyy" ).format( date );

							if ( stringDate != null ) {
								if ( stringDate.isEmpty() ) {
									stringDate = "2015-01-01 00:00:00";
								}
								friendstruct.get( counter ).date = stringDate;
							} else {
								friendstruct.get( counter ).date = "2015-01-01 00:00:00";
							}

							int count = scores.size();
							int x = 0;

							for ( int i = 0; i < count; i++ ) {
								// Casting through Number accepts whichever numeric type the level
								// list holds.
								x = ((Number) scores.get( i )).intValue();
								friendstruct.get( counter ).levelscore.add(x);
							}

							// FB Success
							activeFriends++;
						}

						// Update the friendstruct in size & data
						while ( friendstruct.size() > counter ) {
							friendstruct.remove( counter );
						}

                        // Entries left after the last matched row have no Parse record and were
                        // removed just before this point. sc then receives a list that matches the
                        // Parse rows one to one.
                        sc.friendstruct_Clear();
                        sc.friendstruct( friendstruct );

						// Check the interpretation!
						if ( activeFriends > storedFriends ) {
							// The registered count only goes up. For example, stored 3 with 5
							// active registers 5, while 2 active registers nothing.
							storedFriends = activeFriends;
                            jvi.registerFriendsCount( storedFriends );

						}

						// userFriends is rewritten only when its current value is non-zero.
						if ( userDefaults.getIntegerForKey("userFriends") != 0 ) {
                            userDefaults.setIntegerForKey( "userFriends", storedFriends );
							userDefaults.flush();
						}

						// Correct Ending, make sure that the Sync & Syncing Kirkiloui no problem is set
                        db.dbReadyToOverwriteFriendsData( true );

						// Overwrite DB
						db.overwriteLocalDataWithParseData( false );

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Downloads one picture and writes it as <filesDir>/<id>.png in an AsyncTask, off the calling
	 * thread. Returns false when the URL or id is null or empty, or when downloading or writing
	 * fails.
	 */
	public void saveUserProfilePicture ( final String pictureURL, final String userAppID ) {
		class saveUserProfilePicture extends AsyncTask <String, Void, Boolean> {
			@Override
			protected Boolean doInBackground (String... strings) {
				Boolean succeeded = false;
				String pictureURL = strings[0];
				String userAppID = strings[1];
				FileOutputStream out = null;

				// An empty URL, for example when the Graph picture field was missing, skips the
				// download entirely.
				if ( pictureURL != null && !pictureURL.isEmpty() ) {
					if ( userAppID != null && !userAppID.isEmpty() ) {

						// getBitmapFromURL returns null on failure. The null bitmap then throws
						// inside the try, so the method ends with false.
						Bitmap image = getBitmapFromURL( pictureURL );
						StringBuffer pngPath = new StringBuffer();
						pngPath.append( AppActivity.getContext().getFilesDir().getAbsolutePath() );
						pngPath.append( '/' );
						pngPath.append( userAppID );
						pngPath.append( ".png" );
						String profilePicPath = pngPath.toString();

						try {
							out = new FileOutputStream( profilePicPath );
							image.compress( Bitmap.CompressFormat.PNG, 100, out );
							succeeded = true;

						} catch (Exception ex) {
							ex.printStackTrace();
						} finally {
							try {
								if (out != null) {
									out.close();
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
                    }
                }
				return succeeded;
			}
		}
		new saveUserProfilePicture().execute( pictureURL , userAppID );
	}

	/**
	 * The URLs and ids are paired by index, as getFriendsFacebookDataV4 builds them together. Each
	 * picture is written as <filesDir>/<id>.png.
	 */
	public void saveFriendsProfilePictures ( final ArrayList<String> friendsPictureURLs, final ArrayList<String> friendsAppIDs ) {
		class saveFriendsProfilePictures extends AsyncTask <Object, Void, Boolean> {
			@Override
			protected Boolean doInBackground ( Object... parameters ) {
				Boolean succeeded = false;

				// Get Parameters
				ArrayList<String> friendsPictureURLs = (ArrayList<String>) parameters[0];
				// The two lists are passed through AsyncTask's Object varargs, so they are cast
				// back here.
				ArrayList<String> friendsAppIDs = (ArrayList<String>) parameters[1];

				// Check If adding / adding missing
				if ( friendsPictureURLs.size() == 0 || friendsAppIDs.size() == 0 ) {

				} else {
					// Downloading Photo & Saving it to document folder
					for ( int order = 0; order < friendsPictureURLs.size(); order ++ ) {
						// Stop once the user is no longer connected
						if ( sc.get_user_fb_current_state() == Config.user_State.FB2_STATE_NOT_CONNECTED.ordinal() ) {
							break;
						} else {
							// The state is checked before each download, so a logout in between
							// stops any further files from being fetched.
							Bitmap image = getBitmapFromURL( friendsPictureURLs.get( order ) );

							try {
								if ( friendsAppIDs.get(order).isEmpty() ) {
									continue;
								}
							} catch ( Exception ex ) {
								continue;
							}

							StringBuffer friendImagePath = new StringBuffer();
							friendImagePath.append( AppActivity.getContext().getFilesDir().getAbsolutePath() );
							friendImagePath.append( '/' );
							friendImagePath.append( friendsAppIDs.get( order ) );
							friendImagePath.append( ".png" );
							String profilePicPath = friendImagePath.toString();

							FileOutputStream out = null;
							try {
								out = new FileOutputStream( profilePicPath );
								image.compress( Bitmap.CompressFormat.PNG, 100, out );

							} catch (Exception ex) {
								// Any failed picture stops the whole download
								ex.printStackTrace();
								return false;
							} finally {
								try {
									if ( out != null ) {
										out.close();
									}
								} catch ( IOException e ) {
									e.printStackTrace();
								}
							}
						}
					}
					succeeded = true;
				}
				return succeeded;
			}
		}
		new saveFriendsProfilePictures().execute( friendsPictureURLs , friendsAppIDs );
	}

	/**
	 * Deletes <filesDir>/<id>.png for every friend id in db plus the user's own id, in an
	 * AsyncTask. The list is built on the calling thread, before logout clears those ids.
	 */
	public void removeFacebookPictures () {
		StringBuffer profilePicPath = new StringBuffer();
		profilePicPath.append( AppActivity.getContext().getFilesDir().getAbsolutePath() );
		profilePicPath.append( '/' );
		final String profilePicturePath = profilePicPath.toString();

		// The user's id is appended to the list returned by db.getFriendsIDs().
		ArrayList<String> profileIDsToRemove = db.getFriendsIDs();
		profileIDsToRemove.add( sc.get_defaultuserid() );

		class removeFacebookProfilePictures extends AsyncTask <Object, Void, Boolean> {
			@Override
			protected Boolean doInBackground (Object... parameters) {

				Boolean succeeded = false;
				String pathToRemove = (String) parameters[0];
				ArrayList<String> profileIDsToRemove = (ArrayList<String>) parameters[1];

				if ( profileIDsToRemove.size() == 0 ) {

				} else {

					for ( int id = 0; id < profileIDsToRemove.size(); id++ ) {
						if ( !profileIDsToRemove.get( id ).isEmpty() ) {
							StringBuffer profilePicPath = new StringBuffer();
							profilePicPath.append( pathToRemove );
							profilePicPath.append( profileIDsToRemove.get(id) );
							profilePicPath.append( ".png" );

							File file = new File( profilePicPath.toString() );

							try {
								// File.delete returns false for a missing file rather than
								// throwing, so absent pictures are simply skipped.
								file.delete();

							} catch (Exception exFileDelete) {
								exFileDelete.printStackTrace();
							}
						}
					}
					succeeded = true;
				}
				return succeeded;
			}
		}
		new removeFacebookProfilePictures().execute( profilePicturePath, profileIDsToRemove );
	}

	/**
	 * Deletes files named by index, 0.png up to count-1.png. For example, a count of 3 removes
	 * 0.png, 1.png and 2.png. A count of 0 starts no task.
	 */
	public void removeInvitableFriendsPictures () {
		StringBuffer profilePicPath = new StringBuffer();
		profilePicPath.append( AppActivity.getContext().getFilesDir().getAbsolutePath() );
		profilePicPath.append( '/' );
		final String profilePicturePath = profilePicPath.toString();
		int invitableFriendsCount = db.selectInvitableFriendsCount();

		if ( invitableFriendsCount == 0 ) {
			// Do nothing
		} else {
			class removeInvitableFriendsProfilePictures extends AsyncTask <String, Void, Boolean> {
				@Override
				protected Boolean doInBackground (String... parameters) {

					Boolean succeeded = false;
					String pathToRemove = parameters[0];
					String invitableFriendsCountStr = parameters[1];
					int invitableFriendsCountInt = Integer.parseInt( invitableFriendsCountStr );

					// The count travels as a string because the task takes String parameters, and
					// it is parsed back here.
					for ( int id = 0; id < invitableFriendsCountInt; id ++ ) {
						StringBuffer profilePicPath = new StringBuffer();
						profilePicPath.append( pathToRemove );
						profilePicPath.append( Integer.toString( id ) );
						profilePicPath.append( ".png" );

						File file = new File( profilePicPath.toString() );

						try {
							file.delete();

						} catch ( Exception exFileDelete ) {
							exFileDelete.printStackTrace();
						}
					}
					succeeded = true;
					return succeeded;
				}
			}
			new removeInvitableFriendsProfilePictures().execute( profilePicturePath, Integer.toString( invitableFriendsCount ) );
		}
	}

	// EXTRA USEFUL FUNCTIONS
	public static Bitmap getBitmapFromURL(String src) {
		// Returns null when the connection or the read fails, or when the data cannot be decoded
		// as an image. The cast to HttpsURLConnection requires src to be an https URL.
		Bitmap myBitmap = null;

		try {
			URL url = new URL(src);

			// setDoInput(true) allows reading the response body, which BitmapFactory decodes
			// directly from the stream.
			HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
			connection.setDoInput(true);
			connection.connect();
			InputStream input = connection.getInputStream();
			myBitmap = BitmapFactory.decodeStream(input);
			input.close();
			connection.disconnect();

		} catch (IOException e) {
			e.printStackTrace();
		}
		return myBitmap;
	}

	/**
	 * Shares a fixed link with a title, image and description through the Facebook share dialog.
	 * Offline it shows popup 10 with message pair 2.
	 */
	public void shareActions () {
		if ( AppActivity.getStaticObjectJNI().isNetworkAvailable() ) {
			int randomIndex = (int) (Math.random() * 3 + 1);

			final String levelNumber = Integer.toString( jvi.getCurrentLevel() );
			final String levelScore = Integer.toString( jvi.current_score() );

			if ( !levelNumber.isEmpty() && !levelScore.isEmpty() ) {
				String levelPath = "https://cdn.example/magic-gifts1/images/";

				String contentUrl = "";
				String contentTitle = "";
				String imageUrl = "";
				String contentDescription = "";

				try {
					contentUrl = "https://cdn.example/magic-gifts1/other/magicgiftslink.html?FB.SP";
					contentTitle = Texts.SHARE_TITLE;
					levelPath = levelPath.concat(Texts.SHARE_FRIEND_PASS_LINK_IMAGE_1);
					imageUrl = levelPath;

					contentDescription = Texts.SHARE_DESCRIPTION;

				} catch (Exception e) {
					e.printStackTrace();
	                jvi.setFBErrorMessage( 12, 12 );
	                jvi.showPopUp( 10 );
					return;
				}

				// The content is built once, outside the callback, so the dialog on the GL thread
				// shows exactly this content.
				final ShareLinkContent contentShare = new ShareLinkContent.Builder().setContentUrl(Uri.parse(contentUrl)).setContentTitle(contentTitle).setImageUrl(Uri.parse(imageUrl)).setContentDescription(contentDescription).build();
				final ShareDialog shareDialog = new ShareDialog( appActivity );

				// A successful share raises the share count by one and syncs achievements. A
				// cancel does nothing, and an error shows popup 10 with message pair 12.
				shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {

					@Override
					public void onSuccess(Sharer.Result result) {
						// Remove Facebook Share Pop-Up & Popup!
	                    jvi.facebookSharedSucceedRemovePopUpShare();

	                    sc.shareCount( 1 );
						AppActivity.getStaticObjectJNI().isUpdateAchievementsNeed = true;
	                    sc.saveAndSyncAchievements();
					}

					@Override
					public void onCancel() {}

					@Override
					public void onError(FacebookException e) {
						e.printStackTrace();
	                    jvi.setFBErrorMessage( 12, 12 );
	                    jvi.showPopUp( 10 );
					}
				});

				// When the dialog cannot show link content, nothing is shown and no error is
				// reported.
				if (ShareDialog.canShow( ShareLinkContent.class ) ){
					final ShareDialog dialog = shareDialog;
					final ShareLinkContent dContent = contentShare;

					AppActivity.getStaticObjectJNI().runOnGLThread(new Runnable() {
						public void run() {
							dialog.show(dContent);
						}
					});
				}
			}

		} else {
            jvi.setFBErrorMessage( 2, 2 );
            jvi.showPopUp( 10 );
		}
	}

	/**
	 * Sends an invite game request filtered to friends who do not use the app. Only a success with
	 * recipients changes state. Cancel and error are ignored.
	 */
	public void inviteFacebookFriendsViaWebDialog () {
		final GameRequestContent requestContent = new GameRequestContent.Builder()
				.setMessage(Texts.INVITE_FACEBOOK_FRIENDS_MESSAGE)
				.setFilters(GameRequestContent.Filters.APP_NON_USERS)
				.build();
		GameRequestDialog requestDialog = new GameRequestDialog(appActivity);

		if (requestDialog.canShow( requestContent )) {
			requestDialog.registerCallback( callbackManager, new FacebookCallback<GameRequestDialog.Result>() {
				public void onSuccess(GameRequestDialog.Result result) {

					if ( result.getRequestRecipients().size() == 0 ) {
					} else {
						// The recipient count is added to the invite total, which is then kept at
						// zero or above before achievements are synced.
						int invitedCount = result.getRequestRecipients().size();
                        sc.invitedFriends( sc.invitedFriends() + invitedCount );

						if ( sc.invitedFriends() < 0 ) {
                            sc.invitedFriends( 0 );
						}

                        sc.saveAndSyncAchievements();
					}
				}

				@Override
				public void onCancel() {

				}

				@Override
				public void onError(FacebookException error) {

				}
			});
			requestDialog.show( requestContent );
		}
	}

	public void inviteFriendsViaFBMessenger () {
	}


	/**
	 * Reads pending app requests, deletes each one on Facebook, and adds it to the local mailbox
	 * once the deletion succeeds.
	 */
	public void readRequests () {
		Log.d("MyApp", "Test-ReadRequests" );
		// Requires the network, a token and the ready flag.
		if ( AppActivity.getStaticObjectJNI().isNetworkAvailable() && isSessionActive() && sc.isReadyToReadRequest() ) {
            // The flag is cleared at once, so a second call made while this read is in progress
            // returns without doing anything.
            sc.isReadyToReadRequest( false );
			Log.d("MyApp", "Test-ReadRequests1" );

			GraphRequest getRequests = GraphRequest.newMeRequest( AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
					@Override
					public void onCompleted(JSONObject userData, GraphResponse response) {

						FacebookRequestError error = response.getError();
						Log.d("MyApp", "Test-ReadRequests3" );
						if (error == null) {
							JSONArray requests = null;
							try {
								Log.d("MyApp", "Test-ReadRequests3" );
								// A missing apprequests edge throws and is treated the same as
								// zero requests: the flag is restored and the read stops.
								requests = userData.getJSONObject("apprequests").getJSONArray("data");

								if (requests.length() == 0) {
                                    sc.isReadyToReadRequest( true );
									return;
								}
							} catch (Exception except) {
								// Corresponds to Zero Requests to Proceed
                                sc.isReadyToReadRequest( true );
								return;
							}

							final int counterReq = requests.length();
							Log.d("MyApp", "Test-ReadRequests6" );
							for (int req = 0; req < requests.length(); req++) {

								try {
									Log.d("MyApp", "Test-ReadRequests4" );
									JSONObject request = requests.getJSONObject(req);

									Log.d("MyApp", "Test-ReadRequests7b" );
									// A request without an id ends the loop there, leaving later
									// requests unread until the next call.
									if ( !request.has("id") || request.getString("id").isEmpty() ) {
										// break from the for loop...
                                        sc.isReadyToReadRequest( true );
										Log.d("MyApp", "Test-ReadRequests8" );
										return;

									} else {
										final String objectid = request.getString("id");

										// Placeholder sender values are used when from is missing.
										// An empty id or name becomes "Tin".
										String fid = "tin";
										String spid  = "me.png";
										String fname = "Tin";

										Log.d("MyApp", "Test-ReadRequests9" );
										if (request.has("from")) {
											JSONObject from = (JSONObject) request.get("from");

											if (from.has("id")) {
												fid = (String) from.get("id");

												if (fid.isEmpty()) {
													fid = "Tin";
												}
											}

											// The image name is the sender id plus .png, matching
											// the <id>.png files written by
											// saveFriendsProfilePictures.
											spid = fid + ".png";

											if (spid.isEmpty()) {
												spid = "me.png";
											}

											if (from.has("name")) {
												fname = (String) from.get("name");

												if (fname.isEmpty()){
													fname = "Tin";
												}
											}
										}

										Log.d("MyApp", "Test-ReadRequests10" );
										final String fromid = fid;
										final String spriteid = spid;
										final String fromname = fname;

										Log.d("MyApp", "Test-ReadRequests11" );
										Log.d("MyApp", "Test4" );
										// A request without a message is treated as sent lives.
										String message = Texts.MESSAGE_SEND_LIVES;

										if (request.has("message")) {
											Log.d("MyApp", "Test5" );
											message = (String) request.get("message");

											Log.d("MyApp", "Test6" + message );
										}

										String type;
										String action_type;

										// The type comes from the exact message text sent by
										// requestToFriendsFP and mailBoxRequestsFP. Unknown text
										// counts as a sent life.
										if( 0 == message.compareTo(Texts.MESSAGE_ASK_LIVES) ) {
											action_type = "askfor";
											type = "milliplaymagicgifts:life";

										} else if( 0 == message.compareTo(Texts.MESSAGE_ASK_FOR_KEY) ) {
											action_type = "askfor";
											type = "milliplaymagicgifts:key";

										} else if( 0 == message.compareTo(Texts.MESSAGE_SEND_LIVES) ) {
											action_type = "send";
											type = "milliplaymagicgifts:life";

										} else if (0 == message.compareTo(Texts.MESSAGE_SEND_KEY) ) {
											action_type = "send";
											type = "milliplaymagicgifts:key";

										} else {
											action_type = "send";
											type = "milliplaymagicgifts:life";
										}

										if( 0 == type.compareTo("milliplaymagicgifts:invitation") ) {
											action_type = "send";
											type = "milliplaymagicgifts:life";

											String date = "2000-01-01";

											if( request.has("created_time") ) {
												date = request.get("created_time").toString();

												if( date.isEmpty() ) {
													date = "2000-01-01";
												}
											}
											if( date.length() > 9 ) {
												date = date.substring(0, 10);
											}

                                            jvi.registerInvitationAcceptedEvent(fromid, date);
										}

										boolean isreceived = true;
										// Ask-for requests are marked as not received, while send
										// requests and unknown text count as received.
										if( 0 ==  action_type.compareTo("askfor") ) {
											isreceived = false;
										}

										final String finalType = type;
										final boolean finalIsReceived = isreceived;

										// The deletion comes first. A mailbox cell is created only
										// after Graph confirms it, so a failed delete adds nothing
										// and leaves the request to be read again.
										GraphRequest deleteRequest = new GraphRequest( AccessToken.getCurrentAccessToken(), objectid, null, HttpMethod.DELETE, new GraphRequest.Callback() {

											public void onCompleted(GraphResponse response) {
												int counterDelReq = 0;

												if (response.getError() == null) {
													ArrayList< StructureTypes.Messagerequestscell > requestsVec = new ArrayList< StructureTypes.Messagerequestscell > ();

													ArrayList<String> tempTicketSystem = jvi.getTickets();
													boolean isTicketReceived = false;

													Log.d("MyApp", "Test6 - A" );

													// A key from a sender whose concatNamePNG(fromid) is
													// already in the tickets is skipped.
													if( 0 ==  finalType.compareTo("milliplaymagicgifts:key") ){
														Log.d("MyApp", "Test6 - Ab" );

														for (int i = 0 ; i < tempTicketSystem.size(); i++) {

															if(0 == tempTicketSystem.get(i).compareTo(jvi.concatNamePNG(fromid)) ){
																isTicketReceived = true;
																Log.d("MyApp", "Test6 - Ac" );
															}
															Log.d("MyApp", "Test6 - Ad" );
														}
													}

													if( !isTicketReceived ) {
														Log.d("MyApp", "Test6 - Ae" );
														requestsVec.add( structureTypes.createMessagerequestscell() );

														requestsVec.get(requestsVec.size()-1).name = fromname;
														requestsVec.get(requestsVec.size()-1).image = spriteid;
														requestsVec.get(requestsVec.size()-1).iduser = fromid;
														requestsVec.get(requestsVec.size()-1).type = finalType;
														requestsVec.get(requestsVec.size()-1).objectid = objectid;

														Log.d("MyApp", objectid + " " + finalType );

														requestsVec.get(requestsVec.size()-1).isreceived = finalIsReceived;

														// The cell is inserted and the mailbox label updated
														// only when jvi.isRequestInFile reports it as
														// absent.
														boolean found = jvi.isRequestInFile( requestsVec );

														if( !found ) {
                                                            jvi.insertMessagerequestscell( requestsVec );
                                                            sc.updateMailboxLabel();
														}
													}
													Log.d("MyApp", "Test6 - C" );
												}
												counterDelReq ++;

												if( counterDelReq == counterReq ){
                                                    sc.isReadyToReadRequest( true );
												}
											}
										});

										deleteRequest.executeAsync();
									}
								} catch (Exception except) {
									// Exception / Error!
								}
							}

						} else {
                            sc.isReadyToReadRequest( true );
						}
						sc.isReadyToReadRequest( true );
					}
				});

			Bundle parameters = new Bundle();
			parameters.putString( "fields", "apprequests{id,to,from,message,action_type,created_time,object}" );
			getRequests.setParameters( parameters );
			getRequests.executeAsync();
		}
	}

	/**
	 * Sends an ask or invite game request to the given friends. The caller's friendsIds list is
	 * emptied when this method returns, whether or not the dialog was shown.
	 */
	public void requestToFriendsFP( final ArrayList<String> friendsIds, final String typeOfReq, final String askOrSendAction ) {
		Log.d("'MyApp", "TEst1" );
		String messagedialog;
		String titledialog;

		// askforlive, askforticket, invite and unlock select a message and title. Anything else is
		// treated as askforlive.
		if( 0 == typeOfReq.compareTo("askforlive") ) {
			messagedialog = Texts.MESSAGE_ASK_LIVES;
			titledialog = Texts.TITLE_ASK_LIVES;
		} else if (0 == typeOfReq.compareTo("askforticket")) {
			messagedialog = Texts.MESSAGE_ASK_FOR_KEY;
			titledialog = Texts.TITLE_ASK_FOR_KEY;
		} else if (0 == typeOfReq.compareTo("invite")) {
			messagedialog = Texts.INVITE_FACEBOOK_FRIENDS_MESSAGE;
			titledialog = Texts.INVITE_FACEBOOK_FRIENDS_TITLE;
		} else if (0 == typeOfReq.compareTo("unlock")) {
			messagedialog = Texts.INVITE_FACEBOOK_FRIENDS_TO_UNLOCK_MESSAGE;
			titledialog = Texts.INVITE_FACEBOOK_FRIENDS_TITLE;
		}else{
			messagedialog = Texts.MESSAGE_ASK_LIVES;
			titledialog = Texts.TITLE_ASK_LIVES;
		}

		Log.d("'MyApp", "TEst2" );

		// The recipients are fixed from friendsIds here, before the list is cleared at the end.
		final GameRequestContent requestContent = new GameRequestContent.Builder()
			    .setMessage( messagedialog )
			    .setTitle( titledialog )
			    .setRecipients( friendsIds )
			    .build();

		Log.d("'MyApp", "TEst3" );
		GameRequestDialog requestDialog = new GameRequestDialog( appActivity );
		Log.d("'MyApp", "TEst4" );

		if( requestDialog.canShow( requestContent ) ){

			// Ask flows report back only while isFinalFacebookWindowRequest is true, clearing it
			// as they do. For example, zero recipients, a cancel or an error report (true, true),
			// while one or more recipients report (false, true).
			if( 0 == messagedialog.compareTo(Texts.MESSAGE_ASK_LIVES) || 0 == messagedialog.compareTo(Texts.MESSAGE_ASK_FOR_KEY) ){
				requestDialog.registerCallback( callbackManager, new FacebookCallback<GameRequestDialog.Result>() {

				    public void onSuccess( GameRequestDialog.Result result ) {
				    	Log.d("'MyApp", "TEst5" );

						if( result.getRequestRecipients().size() == 0 ) {

							if ( sc.isFinalFacebookWindowRequest() ){
								sc.isFinalFacebookWindowRequest( false );
								Log.d("MyApp", "Done1" );
								jvi.faceBookRequestRespond( true, true );
								Log.d("MyApp", "Done1a" );
							}

						} else {

							if( sc.isFinalFacebookWindowRequest() ){
								Log.d("MyApp", "Done2" );
                                sc.isFinalFacebookWindowRequest( false );
								jvi.faceBookRequestRespond( false, true );
								Log.d("MyApp", "Done2b" );
							}
						}

				    	Log.d("'MyApp", "TEst6" );
				    }

				    @Override
				    public void onCancel() {

				    	if ( sc.isFinalFacebookWindowRequest() ) {
					    	sc.isFinalFacebookWindowRequest( false );
					    	jvi.faceBookRequestRespond( true, true );
				    	}
				    }

				    @Override
				    public void onError( FacebookException error ) {

				    	if ( sc.isFinalFacebookWindowRequest() ) {
					    	sc.isFinalFacebookWindowRequest( false );
					    	jvi.faceBookRequestRespond( true, true );
				    	}
				    }
				});

			} else if ( 0 == messagedialog.compareTo(Texts.INVITE_FACEBOOK_FRIENDS_MESSAGE) || 0 == messagedialog.compareTo(Texts.INVITE_FACEBOOK_FRIENDS_TO_UNLOCK_MESSAGE) ) {
				Log.d("'MyApp", "TEst7" );

				// Invite flows add the recipient count to the invite total, keep it at zero or
				// above, flag achievements and sync them. Cancel and error are ignored.
				requestDialog.registerCallback( callbackManager, new FacebookCallback<GameRequestDialog.Result>() {
					public void onSuccess( GameRequestDialog.Result result ) {

						if( result.getRequestRecipients().size() == 0 ){
							Log.d("'MyApp", "TEst9" );

						} else {
							Log.d("'MyApp", "TEst10" );
							int invitedCount = result.getRequestRecipients().size();

                            sc.invitedFriends( sc.invitedFriends() + invitedCount );

							if ( sc.invitedFriends() < 0 ) {
                                sc.invitedFriends( 0 );
							}

							AppActivity.getStaticObjectJNI().isUpdateAchievementsNeed = true;
                            sc.saveAndSyncAchievements();

							Log.d("'MyApp", "TEst11" );
						}
					}

					@Override
					public void onCancel() {

					}

					@Override
					public void onError(FacebookException error) {

					}
				});
			}

			// The dialog is shown only when canShow allows it. Otherwise no callback fires.
			requestDialog.show( requestContent );
		}

		friendsIds.clear();
	}

	/**
	 * Sends lives or a key to friends from the mailbox. sendlive and sendticket select the text,
	 * and anything else sends lives.
	 */
	public void mailBoxRequestsFP( final ArrayList<String> friendsIds, final ArrayList<String> objectIDsArray, final String typeOfReq , final String askOrSendAction ) {

		final String messagedialog;
		final String titledialog;

		if( 0 == typeOfReq.compareTo("sendlive") ) {
			messagedialog = Texts.MESSAGE_SEND_LIVES;
			titledialog = Texts.TITLE_SEND_LIVES;

		} else if (0 == typeOfReq.compareTo("sendticket")) {
			messagedialog = Texts.MESSAGE_SEND_KEY;
			titledialog = Texts.TITLE_SEND_KEY;

		}else{
			messagedialog = Texts.MESSAGE_SEND_LIVES;
			titledialog = Texts.TITLE_SEND_LIVES;
		}

		// The counter and the verified object ids are set before the dialog opens, even when it
		// cannot be shown.
		sc.counterRequestMailbox( 1 );
        sc.verifiedRequests_Clear();
        sc.verifiedRequests( objectIDsArray );

        final GameRequestContent requestContent = new GameRequestContent.Builder()
			    .setMessage( messagedialog )
			    .setTitle( titledialog )
			    .setRecipients( friendsIds )
			    .build();

		GameRequestDialog requestDialog = new GameRequestDialog( appActivity );
		final String checkMessage = messagedialog;

		if( requestDialog.canShow( requestContent ) ){

			requestDialog.registerCallback( callbackManager, new FacebookCallback<GameRequestDialog.Result>() {
				// The message text decides the type that is reported. A success with recipients
				// answers true, while zero recipients, a cancel or an error answer false.
				public void onSuccess( GameRequestDialog.Result result ){
					String type = "sendlive";

					if( 0 == checkMessage.compareTo(Texts.MESSAGE_SEND_LIVES) ){
						type = "sendlive";
					} else if( 0 == checkMessage.compareTo(Texts.MESSAGE_SEND_KEY) ){
						type = "sendticket";
					}

					if( result.getRequestRecipients().size() == 0 ) {

                        jvi.respondRequestMailbox( type, false );

					} else {
                        jvi.respondRequestMailbox( type, true );
					}

                    // The inbox file update runs only in the success callback, not after a cancel
                    // or an error.
                    jvi.updateInboxReadFileActionCallback();
				}

				@Override
				public void onCancel() {
					String type = "sendlive";

					if( 0 == checkMessage.compareTo(Texts.MESSAGE_SEND_LIVES) ){
						type = "sendlive";
					} else if( 0 == checkMessage.compareTo(Texts.MESSAGE_SEND_KEY) ){
						type = "sendticket";
					}

					jvi.respondRequestMailbox( type, false );
				}

				@Override
				public void onError(FacebookException error) {
					String type = "sendlive";

					if( 0 == checkMessage.compareTo(Texts.MESSAGE_SEND_LIVES) ){
						type = "sendlive";
					} else if( 0 == checkMessage.compareTo(Texts.MESSAGE_SEND_KEY) ){
						type = "sendticket";
					}

					jvi.respondRequestMailbox( type, false );
				}
			});

			requestDialog.show( requestContent );
		}
		friendsIds.clear();
	}

	/**
	 * Accepts null, a ParseException or a FacebookRequestError, told apart by class-name prefix.
	 * It chooses a title and message pair, shows popup 10 for it unless the pair stays 6 or a game
	 * scene is active, and logs the user out for invalid Facebook sessions.
	 */
	public void handleParseFBError ( final Object error ) {
		// Parse & Facebook Error Handler

		int errorTitle = 6; // Default : Too Many Networking Requests(Try Back In Five Minutes)
		int errorMessage = 6;

		Log.d("MyApp", "handleParseFBError-2" );
		// With no error object, the session popup is posted to the GL thread and the Facebook SDK
		// logout runs. No error event is registered.
		if ( error == null ) {
			// No-Facebook Session : Case of Invalidation / Expiration Token
			AppActivity.getStaticObjectJNI().runOnGLThread(new Runnable() {
				public void run() {
                    jvi.setFBErrorMessage( 4, 4 );
                    jvi.showPopUp( 10 );
				}
			});

			// Remove SSO cookies as well so that current users logged in with FB are logged out
			LoginManager.getInstance().logOut();

		} else {

			if ( error.getClass().getName().startsWith("com.parse.") ) {
				// Catch Parse Errors (ParseException):
				final ParseException parseError = (ParseException) error;

				// Codes of zero or below are registered as 9999.
				if ( parseError.getCode() > 0 ) {
					Log.d("MyApp", "handleParseFBError-2b" );
                    jvi.registerParseErrorEvent( parseError.getCode() );

				} else {
                    jvi.registerParseErrorEvent( 9999 );
				}

				switch ( parseError.getCode() ) {

					// Handled Parse Errors: 251 / 209 (Session Expired) / 100 (NO Connection to Parse!)
					case ParseException.INVALID_LINKED_SESSION:
						Log.d("MyApp", "handleParseFBError-2dd" );
						errorTitle = 5;
						errorMessage = 5;
						break;

					// A connection failure keeps the default pair 6, so no popup is shown.
					case ParseException.CONNECTION_FAILED: // POPUP HERE!
						Log.d("MyApp", "handleParseFBError-2failed" );
						break;

					case ParseException.INVALID_SESSION_TOKEN:
						Log.d("MyApp", "handleParseFBError-2cc" );

						// With a token still present, the code tries to log in to Parse again
						// using that token. Without one, it shows pair 5.
						if ( isSessionActive() ) {

                            // The pair stays 6 on this branch, so the popup below is skipped. The
                            // re-login callback shows its own alert on failure and syncs again if
                            // the loading scene is active.
                            ParseFacebookUtils.logInInBackground(AccessToken.getCurrentAccessToken(), new LogInCallback() {
								@Override
								public void done(ParseUser parseUser, ParseException e) {

									// Only a failed re-login shows the expired-session alert.
									if (parseUser == null) {
										final AlertDialog.Builder alertDialog = new AlertDialog.Builder( appActivity );

										alertDialog.setTitle("Error - Session Expired!");
										alertDialog.setMessage("Your Session is no longer valid! Please logout and connect again to resolve this issue.");

										alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												dialog.cancel();
											}
										});

										alertDialog.setIcon(AppActivity.getContext().getApplicationInfo().loadIcon( AppActivity.getContext().getPackageManager()));

										AlertDialog alert = alertDialog.create();
										alert.show();

									} else if ( jvi.isLoadingScene() ) {
										synchronizeUserFBDataV4( true );
									}
								}
							});

						} else {
							Log.d("MyApp", "handleParseFBError-2aa" );
							errorTitle = 5;
							errorMessage = 5;

						}
						break;

					default:
						Log.d("MyApp", "handleParseFBError-2bb" );
						errorTitle = 6;
						errorMessage = 6;
						break;
				}
			}

			// A Facebook error code of -1 is registered as 9999.
			if ( error.getClass().getName().startsWith("com.facebook.") ) {
				FacebookRequestError facebookError = (FacebookRequestError) error;
				String errorType = facebookError.getErrorType();
				int errorCode = facebookError.getErrorCode();
				// The subcode is compared as a string, so 460 becomes "460".
				String errorSubCode = Integer.toString( facebookError.getSubErrorCode() );

				if ( errorCode != -1 ) {
                    jvi.registerFacebookErrorEvent( errorCode );

				} else {
                    jvi.registerFacebookErrorEvent( 9999 );
				}

				// OAuthException or code 120 picks pair 9 for subcode 460, pair 7 for 459 or 464,
				// and pair 5 otherwise. It then clears tickets and logs out silently. Codes 1 or 2
				// give pair 8, and any other Facebook error keeps 6.
				if ( errorType != null && (0 == errorType.compareTo("OAuthException") || errorCode == 120) ) {
					// Handled Facebook Errors: 459 , 464 (Password Changed) / 460 (Password Changed)

					if ( errorSubCode != null && (0 == errorSubCode.compareTo( Integer.toString(460) ) ) ) {
						// Facebook : 460          Session is Invalid. User must re-authenticate. (Password Change)
						errorTitle = 9;
						errorMessage = 9;

					} else if ( errorSubCode != null && ( 0 == errorSubCode.compareTo( Integer.toString(459) ) || 0 == errorSubCode.compareTo( Integer.toString(464) ) ) ) {
						// Facebook : 459, 464     Session is Invalid. User must re-authenticate. (autentication Issue)
						errorTitle = 7;
						errorMessage = 7;

					} else {
						// Facebook : Default      Session is Invalid. User must re-authenticate.
						errorTitle = 5;
						errorMessage = 5;
					}

                    // The ticket list is cleared here because the silent logout below keeps it.
                    sc.clear_ticketSystem();
					parseFacebookLogOut( true ); // means no pop-up & erase all status

                    sc.set_user_fb_current_state( Config.user_State.FB2_STATE_NOT_CONNECTED.ordinal() );
                    sc.connectionOff();
                }

				else if (errorCode == 1 || errorCode == 2) {
					// Unknown Error 2 / Service Temporary Unavailable
					errorTitle = 8;
					errorMessage = 8;
				}
			}

			// Pair 6 means no popup. This covers unknown Parse codes, connection failures and
			// unhandled Facebook codes.
			if ( errorTitle != 6 ) {
                jvi.setFBErrorMessage( errorTitle, errorMessage);

				if ( !jvi.isGameScene() ) {
                    jvi.showPopUp( 10 );
				}
			}

			Log.d("MyApp", "handleParseFBError-2d" );
		}

	}

	/**
	 * The error path of requestUserFriendsPermission: it shows popup 10 with message pair 10.
	 */
	public void handleRequestFriendsPermissionError () {
        jvi.setFBErrorMessage( 10, 10 );
        jvi.showPopUp( 10 );
	}

	// ------------------------------------------------------------------------ \\
	// Development Mode
	// ------------------------------------------------------------------------ \\
	public void updateUserParseReset ( final int progressLevel, final ArrayList<Integer> scores, final boolean isTicketMode ) {
		// Only saves the current user; the passed values are not written.

		if( ParseUser.getCurrentUser() != null ) {

			// A save failure is only logged. Nothing is retried or shown to the user.
			ParseUser.getCurrentUser().saveInBackground( new SaveCallback() {
				public void done( ParseException error ) {
					if (error != null) {
						Log.e("FacebookManagerV4", "updateUserParseReset() - PFUser Couldn't Be Saved! - Error: " + error.getMessage());
					}
				}
			});
		}
	}

	/**
	 * Writes a generated score list and level directly to the current Parse user. A current user
	 * must exist.
	 */
	public void developModeUpdate ( final int level ) {

		final ArrayList<Integer> scores = new ArrayList<Integer>();
		int x = 1;

		// Scores run 1000 to 5000 in groups of five, and the last entry is 0. For example, level 7
		// gives [1000,2000,3000,4000,5000,1000,0]. The multiple-of-five reset is checked first, so
		// level 6 ends in 1000 rather than 0. Level 1 gives [1000], and level 0 gives an empty
		// list.
		for (int i = 0; i < level; i++) {

			if ( 0 != i ) {

				if ( 0 == i%5 ) {
					x = 1;

				} else if ( i == level-1 ) {
					x = 0;
				}
			}

			scores.add( x*1000 );
			x++;
		}

		// level and progress_level are the same fields that updateUserParse writes and
		// getFriendsParseDataV4 reads.
		ParseUser.getCurrentUser().put( "level", scores );
		ParseUser.getCurrentUser().put( "progress_level", level );
		ParseUser.getCurrentUser().saveInBackground( new SaveCallback() {
			public void done( ParseException error ) {
				if ( error != null ) {
					Log.e("FacebookManagerV4", "developModeUpdate() - PFUser Couldn't Be Saved! - Error: " + error.getMessage());
				}
			}
		});
	}

}
