package com.fendavel.banta.utilities;

public class Constants {

    /**
     * On Android O and later this id identifies the notification channel. Changing it creates a
     * new channel, and user settings made on the old channel do not carry over. NOTIF_CHANNEL_NAME
     * is the name users see.
     */
    public static final  String NOTIF_CHANNEL_ID = "Banta Messenger Notification Channel" ;
    public static final String NOTIF_CHANNEL_NAME = "BantaMessenger" ;
    public static final String VideoMsg = "VideoMessage" ;

    public static final String BantaDeviceType = "android" ;
    public static final String BantaVersion = "1.2" ;


    public static final String BANTA_MESSAGE_ACTION_SEND = "com.fendavel.banta.message";
    public static final String BANTA_MESSAGE_ACTION_RESTART_SERVICE = "com.fendavel.banta.message.restartservice";



    public static final String IS_DATA_FETCH_FOR_THE_GHROUP = "is_data_fetch_for_the_group";
    public static final String IS_DEBUG_ON = "is_debug_on";


    public static final String DEV_GLOBAL_CHANNEL = "dev_1_banta-global";
    public static final String PRO_GLOBAL_CHANNEL = "prod_1_banta-global";

    public static final String START_RAMDOMISE = "randomiserButtonPressed.start";

    public static final String IS_INVITED = "is_invited";
    public static final String PENDING_POLLS = "pending_polls";


    /** The setting that points every server address of the app at one server, e.g. http://localhost:8080. */
    public static final String SERVER_SETTING = "banta.server";

    /** The url on the server that the setting names; unset, the url stays as it is. */
    public static String server(String url) {
        String server = System.getProperty(SERVER_SETTING);
        if (server == null || server.isEmpty()) return url;
        return server.replaceAll("/+$", "") + url.replaceFirst("^https?://[^/]+", "");
    }
}
