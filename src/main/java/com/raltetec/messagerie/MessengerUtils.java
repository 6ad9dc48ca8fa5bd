package com.raltetec.messagerie;

import com.raltetec.model.User;

import net.velvitro.instantmessage.BMessengerUser;
import net.velvitro.instantmessage.BadConfigurationException;
import net.velvitro.instantmessage.ClientConfig;
import net.velvitro.instantmessage.MessengerClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Annexe des fonctions pour les messageries
 */
public final class MessengerUtils {

    /**
     * Obtenir l'url de l'avatar de l'utilisateur
     */
    public static String getAvatarUrl(BMessengerUser user) {
        // Returns "" when the user has no "avatar" metadata; callers test for an empty string to
        // keep the placeholder image.
        return user.getMetaDataOrDefault("avatar", "");
    }

    /**
     * Forcer la deconnexion
     */
    public static void disconnect() {
        MessengerClient messengerClient = MessengerClient.getInstance();
        messengerClient.stop();

    }

    /**
     * Connecter au server
     */
    public static boolean connect(JSONObject data) {
        MessengerClient messengerClient = MessengerClient.getInstance();
        // An active connection is reused as is, so data is not read and no new configuration
        // is applied.
        if (messengerClient.isConnected()) {
            return true; // Deja connecte
        }

        User currentUser = User.getCurrentUser();
        if (currentUser == null) { // Non connecte
            return false;
        }

        String key = currentUser.getImHashkey(); // Chaine d'identification
        // Connecting needs both server keys in data and a non-empty identification key;
        // otherwise nothing is started and false is returned.
        if (data.has("im_server_host") && data.has("im_server_port") && !key.isEmpty()) {
            try {
                ClientConfig config = new ClientConfig(
                        data.getString("im_server_host"),
                        data.getInt("im_server_port"),
                        true,
                        key,
                        true,
                        3,
                        1,
                        true
                );

                messengerClient.configure(config);
                messengerClient.start(); // Demarrer la connexion
                // True means start() was called without error.
                return true;

            } catch (BadConfigurationException e) {
                // Configuration and JSON errors are only printed; the method then returns false.
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }


    /**
     * Renvoyer le nom de l'utilisateur pour l'afficher
     */
    public static CharSequence getDisplayName(BMessengerUser user) {
        String name = user.getMetaDataOrDefault("nom", "");

        if (!name.isEmpty()) {
            // Only the initial of the surname is kept: prenom "Anne", nom "Roy" gives "Anne R.".
            // With no surname the result ends with a space, as "Anne ".
            name = name.substring(0, 1) + "."; // Premiere lettre du nom
        }

        return user.getMetaDataOrDefault("prenom", "") + " " + name;
    }

}
