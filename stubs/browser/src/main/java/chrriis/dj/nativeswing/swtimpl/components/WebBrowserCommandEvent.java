package chrriis.dj.nativeswing.swtimpl.components;

/**
 * Stand-in for the embedded native browser library: a command sent by the page's script with
 * sendNSCommand(name, arg1, arg2, ...) (see JWebBrowser); the parameters are the arguments as strings.
 */
public class WebBrowserCommandEvent extends WebBrowserEvent {
    private final String command;
    private final String[] parameters;

    public WebBrowserCommandEvent(JWebBrowser webBrowser, String command, String[] parameters) {
        super(webBrowser);
        this.command = command;
        this.parameters = parameters;
    }

    public String getCommand() {
        return command;
    }

    public String[] getParameters() {
        return parameters;
    }
}
