package com.sybase.odata.producer.server;

import com.sybase.odata.producer.database.DBRuntimeDelegate;
import com.sybase.odata.producer.database.DatabaseProduct;
import com.sybase.odata.producer.model.ModelValidator;
import com.sybase.odata.producer.osdl.OSDLModelBuilder;
import com.sybase.odata.producer.util.ConfigException;
import com.sybase.odata.producer.util.EnvVarSubstitution;
import com.sybase.odata.producer.util.Fortify;
import com.sybase.odata.producer.util.ProducerConfig;
import com.sybase.odata.producer.util.ProducerMessage;

import java.awt.GraphicsEnvironment;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * The bootstrap class for launching the SAP Sybase OData Server.
 *
 */
class SAPSybaseOData
{
    // constant to match '-hService' switch
    private static final String SERVICE_SWITCH = "-hService";

    /**
     * The bootstrap for launching the SAP Sybase OData Server.
     */
    public static void main(String[] args) throws Exception
    {
        boolean isService = false;
        try {
            // No arguments at all goes straight to the usage text.
            if (args.length == 0) throw new IllegalArgumentException();

            // "-osdl" needs exactly three values after it: source file, database product and
            // service name. Any other count falls through to the checks below and fails because
            // args[0] starts with "-".
            if (args[0].equals("-osdl") && args.length == 4) {
                try {
                    validateModel(Fortify.cleanse(args[1]), args[2], args[3]);
                } catch (ConfigException ce) {
                    // send straight to out directly rather than passing to ProducerMessage
                    // because at this point, language associations may not be fully resolved
                    System.out.println(ce.getMessage());
                }
            } else {
                // isService is set before any argument error is raised. When running as a service,
                // the catch blocks below therefore print to the console instead of opening a
                // dialog.
                for (int i = 0; i < args.length; i++) {
                    if (SERVICE_SWITCH.equals(args[i])) {
                        isService = true;
                        break;
                    }
                }

                if (args[0].startsWith("-")) throw new IllegalArgumentException();

                // trap any bad arguments and print usage
                if ( (isService && args.length != 2) || (! isService && args.length != 1)) {
                    throw new IllegalArgumentException();
                }
                ServerLauncher.launchServer(Fortify.cleanse(args[0]), isService);
            }
        // these can fail badly with NCDFE if trying to print nls using ProducerMessage
        } catch (NoClassDefFoundError error) {
            alertMessage(ProducerMessage.message(50022, error.getMessage()), false, isService);
        } catch (IllegalArgumentException ex) {
            printUsage(false, isService);
        }
    }

    /**
     * Print an appropriate error message. This code is setup so that 'usage' can be printed
     * to the desktop, when running from a GUI environment, important if app triggered by desktop.
     * @param stopUsage - if true displays stopping usage, else startup
     * @param consoleOnly - if true, print to console, else intelligently decide if GUI exists
     */
    public static void printUsage(boolean stopUsage, boolean consoleOnly) throws Exception
    {
        String prefix = stopUsage ? "STOPUSAGE" : "USAGE";
        // Messages are read from PREFIX_COUNT, then PREFIX_0 up to PREFIX_(count-1). A count of 3
        // reads USAGE_0, USAGE_1 and USAGE_2.
        int count = Integer.parseInt(ProducerMessage.message(prefix + "_COUNT"));
        StringBuilder usage = new StringBuilder();
        for (int u=0; u<count; u++) {
            usage.append(ProducerMessage.message(prefix + "_" + u));
            usage.append(System.getProperty("line.separator"));
        }
        alertMessage(usage.toString(), stopUsage, consoleOnly);
    }

    /**
     * Send an informational message, then exit.
     * Messages are shown in a dialog if a GUI is available, otherwise they are printed
     * to the console.
     * @param alertText - message to send
     * @param stopUsage - if true, displays shutdown-related titlebar text
     * @param consoleOnly - if true, print to console messages only
     */
    public static void alertMessage(String alertText, boolean stopUsage, boolean consoleOnly)
    {
        if (consoleOnly || GraphicsEnvironment.isHeadless()) {
            System.out.println(alertText);
        } else {
            String title = ProducerMessage.message(stopUsage ? 10021 : 10001);
            URL imgURL = ClassLoader.getSystemResource(Console.IMAGE_PATH32);
            ImageIcon ii = new ImageIcon(imgURL);
            JDialog dialog = null;

            // It needs to look decent... and basically, JDialog sucks!
            // for instance, if you just use out-of-the-box, there's way too much padding, and it cuts off
            // if there's too much text
            // So, we should just dump the content into a JTextArea instead, and set it to non-editable.
            try {
                // This sets the system look and feel for the whole process before the dialog is
                // built. If it fails, the default look stays.
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } catch (Exception e) { } // could do something here, but rather not... it works reasonably well out of the box

            JTextArea jta = new JTextArea(alertText);
            jta.setOpaque(false); // makes background match dialog border

            dialog = new JOptionPane(jta, JOptionPane.PLAIN_MESSAGE).createDialog(title);
            dialog.setIconImage(ii.getImage());
            dialog.setVisible(true);
        }
        // Every path exits the process with status 0, including usage errors. In the GUI case the
        // modal dialog blocks until it is dismissed.
        System.exit(0);
    }

    // command line parsing if '-osdl' used
    private static void validateModel(String sourceFilename, String dbprodStr, String serviceName) throws ConfigException
    {
        DatabaseProduct dbprod = ProducerConfig.getDatabaseProduct(dbprodStr);
        // make sure the relevant runtime class is loaded, otherwise validation fails...
        DBRuntimeDelegate.loadDBRuntimeDelegate(dbprod, 1);

        // Environment variables in the source filename are substituted before the OSDL model is
        // built. A ConfigException goes back to main, which prints its message.
        ModelValidator.validateModel(OSDLModelBuilder.buildModel(EnvVarSubstitution.substitute(sourceFilename)), serviceName);
    }
}
