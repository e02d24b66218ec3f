/*
 * Static factories for the contacts screen's two navigation actions, to settings and to about;
 * each returns an ActionOnlyNavDirections holding only the action id, with no arguments.
 */
package com.miverel.neotalk.activities.contact;

import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.miverel.neotalk.R;

public class ContactsControllerDirections {
  private ContactsControllerDirections() {}

  public static NavDirections actionContactsControllerToDestinationSettings() {
    return new ActionOnlyNavDirections(R.id.action_contactsController_to_destination_settings);
  }

  public static NavDirections actionContactsControllerToDestinationAbout() {
    return new ActionOnlyNavDirections(R.id.action_contactsController_to_destination_about);
  }
}
