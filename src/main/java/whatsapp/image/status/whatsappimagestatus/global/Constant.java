/*
 * Holds one app-wide static string; it is not final, so any code can reassign it at runtime.
 */
package whatsapp.image.status.whatsappimagestatus.global;

public class Constant {



    public static  String PREFS_NAME ="Greeating_Preferences";

}
