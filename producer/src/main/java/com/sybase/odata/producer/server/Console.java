package com.sybase.odata.producer.server;

import com.sybase.odata.producer.util.ProducerMessage;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * The <code>Console</code> class represents the GUI console window that is used on
 * the SAP Sybase OData Server.
 */
class Console extends JFrame
{
                       
    // The size used for borders
    private static final int BORDER_SIZE = 4;

    // The maximum size limit for the text area... as it grows and the log gets longer,
    // we turf the older entries at the top so that things don't get too big.
    private static final int MAX_CHARS = 20000;

    private ConsoleTextArea textArea;
    private ConsoleTrayIcon trayIcon;
    private ConsoleLogHandler logHandler;

    // Flag set to true if running Microsoft Windows
    private boolean isWindows = System.getProperty("os.name").toLowerCase().indexOf("win") >= 0;

    public static final String IMAGE_PATH16 = "images/odata16.png";
    public static final String IMAGE_PATH32 = "images/odata32.png";
    public static final String LOGO_PATH = "images/SAP_Logo.png";

    private static final long serialVersionUID = 1L;

    /**
     * Create a <code>Console</code> to display the given title on the window's title bar.
     * and with a given launch preference - i.e. 'minimised' or not.
     */
    public Console(String title, boolean launchMinimised)
    {
        super(title);

        Dimension sd = Toolkit.getDefaultToolkit().getScreenSize();

        // Overall size of console to be determined later by how textArea is sized...
        // these provide 'obvious' initial defaults
        int boxw = 0;
        int boxh = 0;

        // This probably needs more work... don't want to be calling pack() too early
        final ConsoleBottomPanel bottomPanel = new ConsoleBottomPanel();
        double screenAspectRatio = (double) sd.width / sd.height;

        addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent e)
            {
                // Closing, minimising and restoring all go through setDisplay. With a Windows tray
                // the window vanishes to the tray instead of closing or sitting minimised.
                setDisplay(false);
            }

            @Override
            public void windowIconified(WindowEvent e)
            {
                setDisplay(false);
            }

            @Override
            public void windowDeiconified(WindowEvent e)
            {
                setDisplay(true);
            }
        });

        ImageIcon ii = new ImageIcon(ClassLoader.getSystemResource(IMAGE_PATH32));
        setIconImage(ii.getImage());

        getContentPane().setLayout(new BorderLayout());

        // textArea will resize on initialisation
        textArea = new ConsoleTextArea(isWindows);

        //
        // Before this stage, we don't know how big we need to be. We now run the layout manager
        // to squeeze (pack) the layout to its minimums to determine how much space will be needed.
        //
        pack();

        // We can now ask the other components what their sizes will be.
        Insets insets = getInsets();
        // pack() creates the native peer, so getInsets() now returns the real title bar and border
        // sizes; before it they are zero. The height is the two minimum heights plus the top and
        // bottom insets.
        boxh = textArea.getMinimumSize().height + bottomPanel.getMinimumSize().height + insets.top
            + insets.bottom;
        // The width is the largest of three values: the text area's minimum, the bottom panel's
        // minimum plus side insets, and the height scaled to the screen's aspect ratio. On 1920 x
        // 1080, boxh = 270 + 60 + 30 + 8 = 368 gives 368 * 1.78 = 654, which beats 480, so 654 is
        // used.
        boxw = Math.max(Math.max(textArea.getMinimumSize().width, bottomPanel.getMinimumSize().width
            + insets.left + insets.right), (int) (boxh * screenAspectRatio));

        // All ready, so we can add the components
        getContentPane().add(new ConsoleTextAreaPanel(textArea), BorderLayout.CENTER);
        getContentPane().add(bottomPanel, BorderLayout.SOUTH);
        // This centres the frame on the screen. The same size becomes the minimum, so the frame
        // cannot be shrunk below what its content needs.
        setBounds(sd.width / 2 - boxw / 2, sd.height / 2 - boxh / 2, boxw, boxh);
        setMinimumSize(new Dimension(boxw, boxh));

        // closing the window only hides it; shutdown goes through the shutdown button or tray menu
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        // The tray icon is created only on Windows with tray support. Anywhere else trayIcon stays
        // null, and close() checks for that.
        if (! SystemTray.isSupported() || ! isWindows) {
            trayIcon = null;
        } else {
            try {
                trayIcon = new ConsoleTrayIcon();
                SystemTray.getSystemTray().add(trayIcon);
            } catch (Exception e) { // no tray icon, so the window is only ever minimised
                trayIcon = null;
            }
        }

        logHandler = new ConsoleLogHandler(textArea);

        // set appropriate display on startup
        if (launchMinimised) {
            setDisplay(false);
        } else {
            setDisplay(true);
        }
    }

    // control setting of 'display on' or 'invisible' status
    public void setDisplay(boolean on)
    {
        if (! on) // disappear
        {
            // The window is hidden completely only where a tray icon exists to bring it back.
            // Elsewhere the frame is iconified so it is still reachable as a minimised window.
            if (trayIcon != null) {
                // hide glitch of application java icon on desktop
                setFocusableWindowState(false);
                setVisible(false);
            } else {
                // no tray to restore from, so just minimise
                setExtendedState(JFrame.ICONIFIED);
            }
        } else {
            // force to front from desktop
            setFocusableWindowState(true);
            // setVisible comes before NORMAL so that a hidden or iconified frame is both shown and
            // restored.
            setVisible(true);
            setExtendedState(JFrame.NORMAL);
        }
    }

    // provide access to logHandler object for setting up
    // logging
    public Handler getLogHandler()
    {
        return logHandler;
    }

    // exists as a separate thread, so that button press exits immediately
    private void setClosing()
    {
        new Thread("Server Shutdown")
        {
            @Override
            public void run()
            {
                ServerLauncher.shutdown();
            }
        }.start();
    }

    // removes the tray icon and disposes of the window; the server process itself
    // is not stopped by this
    public void close()
    {
        // Removing the icon before dispose() keeps a tray entry from outliving the window.
        // trayIcon.dispose() also disposes the popup menu's dialog.
        if (SystemTray.isSupported() && trayIcon != null) {
            SystemTray.getSystemTray().remove(trayIcon);
            trayIcon.dispose();
        }
        dispose();
    }

    /**
     * The <code>ConsoleTextAreaPanel</code> manages the <code>ConsoleTextArea</code> and
     * places it in a scrollpane
     */
    private static class ConsoleTextAreaPanel extends JPanel
    {
        private static final long serialVersionUID = 1L;
        public ConsoleTextAreaPanel(ConsoleTextArea textArea)
        {
            super(new BorderLayout());

            JScrollPane scrollPane = new JScrollPane(textArea);
            // Always showing the scroll bar keeps the text width fixed once the log outgrows the
            // view, so wrapped lines do not reflow.
            scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
            // remove the scrollbar's own border
            scrollPane.getVerticalScrollBar().setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
            add(scrollPane, BorderLayout.CENTER);
            // There is no bottom border because the bottom panel sits directly beneath.
            setBorder(BorderFactory.createEmptyBorder(BORDER_SIZE, BORDER_SIZE, 0, BORDER_SIZE));
        }
    }

    /**
     * Displays the <code>Console</code> log output.
     *
     */
    private static class ConsoleTextArea extends JTextArea
    {
        private static final long serialVersionUID = 1L;
        // Nested class to create the context menu for the console log window
        private class CopyMenu extends JPopupMenu
        {
            private static final long serialVersionUID = 1L;
            private JMenuItem copyMenuItem = new JMenuItem(ProducerMessage.message(10022));
            private JMenuItem selectAllMenuItem = new JMenuItem(ProducerMessage.message(10023));

            public CopyMenu()
            {
                super();
                add(copyMenuItem);
                addSeparator();
                add(selectAllMenuItem);

                // Hook up the menu items
                copyMenuItem.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent event)
                    {
                        ConsoleTextArea.this.copy();
                    }
                });

                selectAllMenuItem.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent event)
                    {
                        ConsoleTextArea.this.selectAll();
                    }
                });
            }

            public void show(MouseEvent evt)
            {
                // Copy is enabled only while some text is selected.
                if (ConsoleTextArea.this.getSelectedText() == null) {
                    copyMenuItem.setEnabled(false);
                } else {
                    copyMenuItem.setEnabled(true);
                }
                super.show(evt.getComponent(), evt.getX(), evt.getY());
            }
        }

        private CopyMenu copyMenu;

        public ConsoleTextArea(boolean isWindows)
        {
            // Set a minumum size for the textarea...
            Dimension sd = Toolkit.getDefaultToolkit().getScreenSize();
            // The minimum is a quarter of the screen in each direction, for example 480 x 270 on
            // 1920 x 1080. The frame's size is built from this.
            int minW = sd.width / 4;
            int minH = sd.height / 4;

            int fontSize = 11;
            if (isWindows) {
                // On Windows the font is 8 points at the screen's DPI: 96 dpi gives round(10.67) =
                // 11, and 120 dpi gives round(13.33) = 13. Other systems use 11 as is.
                fontSize = (int) Math.round(8.0 * Toolkit.getDefaultToolkit().getScreenResolution() / 72);
            }

            copyMenu = new CopyMenu();

            setEditable(false);
            setLineWrap(true);
            setFont(new java.awt.Font("Dialog", Font.PLAIN, fontSize));
            setMinimumSize(new Dimension(minW, minH));
            setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));

            addMouseListener(new MouseAdapter()
            {
                @Override
                public void mouseReleased(MouseEvent evt)
                {
                    showMenu(evt);
                }

                @Override
                public void mousePressed(MouseEvent evt)
                {
                    // Both press and release are checked because platforms differ in which one
                    // reports isPopupTrigger().
                    showMenu(evt);
                }

                private void showMenu(MouseEvent evt)
                {
                    if (evt.isPopupTrigger()) {
                        copyMenu.show(evt);
                    }
                }
            });
        }
    }

    /**
     * The <code>ConsoleTrayIcon</code> manages the system tray icon for the server
     * console window. Note this only applies to Microsoft Windows Operating Systems.
     *
     */
    private class ConsoleTrayIcon extends TrayIcon
    {
        /**
         * The <code>SystemTrayPopupMenu</code> controls the popup menu that appears
         * when the user clicks on the system tray icon. Note this is only implemented
         * on Microsoft Windows Operating System.
         */
        private class SystemTrayPopupMenu extends JPopupMenu
        {
            private static final long serialVersionUID = 1L;
            private JDialog popupDialog;

            public SystemTrayPopupMenu()
            {
                super();

                // Create a dialog to hold the popup menu... this can be moved to point the menu in
                // different directions depending on where the click occurred
                JDialog dialog = popupDialog = new JDialog((Frame) null, "");
                dialog.setUndecorated(true);
                dialog.setAlwaysOnTop(true);

                // The "Open Console Window" menu item is distinguished by being bold
                JMenuItem openConsoleItem = new JMenuItem(ProducerMessage.message(10017));
                Font defaultFont = openConsoleItem.getFont();
                // XOR toggles bold, so a default font that is already bold would become plain.
                openConsoleItem.setFont(defaultFont.deriveFont(defaultFont.getStyle() ^ Font.BOLD));

                // Perform appropriate actions when this menu item is selected
                openConsoleItem.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent event) {
                        setDisplay(true);
                    }
                });

                add(openConsoleItem);
                addSeparator();

                // The "Shutdown" menu item shuts down the server
                JMenuItem shutdownItem = new JMenuItem(ProducerMessage.message(10018));
                shutdownItem.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent event) {
                        setClosing();
                    }
                });

                add(shutdownItem);

                addPopupMenuListener(new PopupMenuListener () {
                    public void popupMenuWillBecomeVisible(PopupMenuEvent ev) {
                    }
                    public void popupMenuWillBecomeInvisible(PopupMenuEvent ev) {
                        popupDialog.setVisible(false);
                    }
                    public void popupMenuCanceled(PopupMenuEvent ev) {
                        popupDialog.setVisible(false);
                    }
                });
            }

            public void show(MouseEvent evt)
            {
                // Display north-west of the mouse click on the systray, using the
                // preferred size of the popup menu to adjust the opening location.
                Dimension pmd = getPreferredSize();
                // This puts the menu's bottom-right corner on the click point. A 150 x 60 menu
                // clicked at (1800, 1050) opens at (1650, 990).
                popupDialog.setLocation(evt.getX() - pmd.width, evt.getY() - pmd.height);

                popupDialog.setVisible(true);
                // The menu is shown at 0,0 of the dialog's content pane, so it appears wherever
                // the dialog was placed.
                show(popupDialog.getContentPane(), 0, 0);
            }

            public void dispose()
            {
                popupDialog.dispose();
            }
        }

        private SystemTrayPopupMenu popupMenu;

        public ConsoleTrayIcon()
        {
            super(new ImageIcon(ClassLoader.getSystemResource(IMAGE_PATH16)).getImage(), ProducerMessage
                .message(10001));

            popupMenu = new SystemTrayPopupMenu();
            addMouseListener(new MouseAdapter()
            {
                private long lastClick = 0;

                @Override
                public void mouseReleased(MouseEvent evt)
                {
                    // Only release is checked here; this icon is created only on Windows, where
                    // the popup trigger comes on release.
                    if (evt.isPopupTrigger()) {
                        popupMenu.show(evt);
                    }
                }

                @Override
                public void mouseClicked(MouseEvent e)
                {
                    if (e.getButton() == MouseEvent.BUTTON1) {
                        // opens on double click
                        if (e.getWhen() - lastClick < 500) {
                            setDisplay(true);
                        }
                        lastClick = e.getWhen();
                    }
                }
            });
        }

        public void dispose()
        {
            popupMenu.dispose();
        }
    }

    /**
     * The <code>ConsoleBottomPanel</code> manages the panel that appears at the bottom of
     * the console window
     */
    private class ConsoleBottomPanel extends JPanel
    {
        private static final long serialVersionUID = 1L;
        /**
         * The <code>ShutdownButtonPanel</code> manages the panel that contains the shutdown
         * button in the bottom right hand corner of the console window
         */
        private class ShutdownButtonPanel extends JPanel
        {
            private static final long serialVersionUID = 1L;
            public ShutdownButtonPanel()
            {
                super(new GridBagLayout());

                JButton button = new JButton(ProducerMessage.message(10020));
                Dimension buttonSize = button.getPreferredSize();
                // Alt+H activates the button.
                button.setMnemonic(KeyEvent.VK_H);

                button.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        setClosing();
                    }
                });

                add(button);
                setBorder(BorderFactory.createEmptyBorder(BORDER_SIZE, 0, BORDER_SIZE, BORDER_SIZE));

                // This adds the panel's border to the button size: 4 on the right, plus 4 top and
                // 4 bottom.
                buttonSize.width += BORDER_SIZE;
                buttonSize.height += 8;

                setMinimumSize(buttonSize);
            }
        }

        /**
         * The <code>LogoPanel</code> manages the panel that contains the SAP Sybase logo in
         * the bottom left of the console window
         */
        private class LogoPanel extends JPanel
        {
            private static final long serialVersionUID = 1L;

            public LogoPanel()
            {
                super(new BorderLayout());

                try {
                    BufferedImage bi = ImageIO.read(ClassLoader.getSystemResource(LOGO_PATH));
                    ImageIcon image = new ImageIcon(bi);
                    JLabel label = new JLabel(image);

                    int size = image.getIconHeight();
                    // The border on every side is half the logo's height. A 100 x 40 logo gives a
                    // border of 20 and a minimum of 140 x 80. If reading fails, the panel stays
                    // empty with no border or minimum set here.
                    int shift = size / 2;

                    add(label, BorderLayout.CENTER);
                    setBorder(BorderFactory.createEmptyBorder(shift, shift, shift, shift));
                    setMinimumSize(new Dimension(image.getIconWidth() + shift * 2, size + shift * 2));
                } catch (IOException e) {
                }
            }
        }

        public ConsoleBottomPanel()
        {
            super(new BorderLayout());
            LogoPanel logoPanel = new LogoPanel();
            ShutdownButtonPanel shutdownButtonPanel = new ShutdownButtonPanel();
            Dimension logoSize = logoPanel.getMinimumSize();
            Dimension buttonSize = shutdownButtonPanel.getMinimumSize();

            setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
            add(logoPanel, BorderLayout.WEST);
            add(shutdownButtonPanel, BorderLayout.EAST);
            // The minimum width is the sum of both panels and the height is the taller of the two.
            // Console uses this to size the frame.
            setMinimumSize(new Dimension(logoSize.width + buttonSize.width, Math.max(logoSize.height,
                buttonSize.height)));
        }
    }

    /**
     * The <code>ConsoleLogHandler</code> manages the stream to the <code>Console</code>
     */
    private static class ConsoleLogHandler extends Handler
    {
        private JTextArea textArea;
        private int numChars;

        // provide textArea as output destination
        public ConsoleLogHandler(JTextArea textArea)
        {
            this.textArea = textArea;
            this.numChars = 0;
        }

        @Override
        public void close()
        {
        }

        @Override
        public void flush()
        {
        }

        // appends a formatted log line to textArea
        public void printLine(String logLine)
        {
            textArea.append(logLine);

            // see comment with declaration of MAX_CHARS
            numChars += logLine.length();
            // numChars is what this handler appended minus what it removed. It matches the
            // document length only while nothing else inserts or removes text.
            if (numChars > MAX_CHARS) {
                // cut it down by up to a half, or 5 lines worth, whichever is less
                int toCut = Math.min(numChars / 2, 5 * logLine.length());
                textArea.replaceRange("", 0, toCut);
                numChars -= toCut;
            }
        }

        @Override
        public void publish(final LogRecord logRecord)
        {
            if (!isLoggable(logRecord)) {
                return;
            }

            // A formatter must be set on this handler before records arrive. Formatting happens on
            // the logging thread, so only the finished string is passed to the event thread.
            final String logLine = getFormatter().format(logRecord);

            // make thread safe
            if (SwingUtilities.isEventDispatchThread())
                printLine(logLine);
            else
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        // printLine changes the text area and numChars, so every call runs on the
                        // event dispatch thread. This also keeps the numChars updates on a single
                        // thread.
                        printLine(logLine);
                    }
                });
        }
    }
}
