// Stand-in for the plug-in framework's exception, which belongs to the program that loads the
// plug-in. Only what this project calls.
package beldetia.marvin.plugin;

/**
 * Thrown by a plug-in when a parameter, a molecule or a calculation fails.
 */
public class PluginException extends Exception {
    public PluginException(String message) {
        super(message);
    }
}
