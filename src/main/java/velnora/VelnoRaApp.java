package velnora;

import org.jdesktop.application.Application;
import org.jdesktop.application.SingleFrameApplication;

/**
 * The main class of the application: it shows the monitor's one view.
 */
public class VelnoRaApp extends SingleFrameApplication {

    /**
     * At startup create and show the main frame of the application.
     */
    @Override
    protected void startup() {
        // The view's frame becomes the application's main frame.
        show(new VelnoRaView(this));
    }

    /**
     * This method is to initialize the specified window by injecting resources.
     * Windows shown in our application come fully initialized from the GUI
     * builder, so this additional configuration is not needed.
     */
    @Override
    protected void configureWindow(java.awt.Window root) {
    }

    /**
     * A convenient static getter for the application instance.
     * @return the instance of VelnoRaApp
     */
    public static VelnoRaApp getApplication() {
        // Returns the instance that launch created.
        return Application.getInstance(VelnoRaApp.class);
    }

    /**
     * Main method launching the application.
     */
    public static void main(String[] args) {
        // launch creates the application and runs startup.
        launch(VelnoRaApp.class, args);
    }
}
