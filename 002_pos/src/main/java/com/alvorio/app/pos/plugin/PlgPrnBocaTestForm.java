/*
 * Gives a small window for trying the ticket printer plugin by hand: each button calls one plugin
 * method on the event thread, and the text area logs each step. Open and Close call doInit and
 * finalizePlugin, and the two print buttons send a fixed command string through doPrint. Feed and
 * the two HID buttons send raw bytes through sendRawData. Any Throwable from a button ends in the
 * catch block, which logs its class, message and stack trace instead of letting it escape.
 */
package com.alvorio.app.pos.plugin;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;

public class PlgPrnBocaTestForm extends JFrame implements ActionListener {

    private TextArea log = new TextArea();
    private Button btnOpen = new Button( "Open comm" );
    private Button btnClose = new Button( "Close comm" );
    private Button btnFeed = new Button( "Feed" );
    private Button btnPrint = new Button( "Print" );
    private Button btnPrintCut = new Button( "Print and cut" );
    private Button btnEnableHID = new Button( "Enable HID" );
    private Button btnDisableHID = new Button( "Disable HID" );

    /**
     * Every button acts on this same plugin instance and its link.
     */
    private final transient PlgPrnBoca plgPrinter;

    public PlgPrnBocaTestForm( PlgPrnBoca plgPrinter ) {
        this.plgPrinter = plgPrinter;
        setTitle( "BOCA Printer test" );
        setSize( 500, 300 );
        setLocationRelativeTo( null );
        // Disposing of this window leaves the plugin and its link open.
        setDefaultCloseOperation( JFrame.DISPOSE_ON_CLOSE );

        Panel pButtons = new Panel();
        Panel p1 = new Panel();
        p1.setPreferredSize( new Dimension( 200, 100 ) );
        // Zero rows with three columns makes as many rows as needed, so the seven buttons fill
        // three rows in the order they are added.
        pButtons.setLayout( new GridLayout( 0, 3 ) );
        pButtons.add( this.btnOpen );
        this.btnOpen.addActionListener( this );
        pButtons.add( this.btnFeed );
        this.btnFeed.addActionListener( this );
        pButtons.add( this.btnPrintCut );
        this.btnPrintCut.addActionListener( this );
        pButtons.add( this.btnPrint );
        this.btnPrint.addActionListener( this );
        pButtons.add( this.btnClose );
        this.btnClose.addActionListener( this );
        pButtons.add( this.btnEnableHID );
        this.btnEnableHID.addActionListener( this );
        pButtons.add( this.btnDisableHID );
        this.btnDisableHID.addActionListener( this );
        p1.add( pButtons );
        add( p1, BorderLayout.PAGE_START );
        add( this.log, BorderLayout.CENTER );
    }

    @Override
    public void actionPerformed( ActionEvent e ) {
        try {
            if( e.getSource().equals( this.btnOpen ) ) {
                this.log.append( "Opening printer with name " + this.plgPrinter.getPrinterName() + "...\n" );
                // doInit reports failures through the plugin status instead of throwing, so
                // "Communication opened" is logged even when no link could be built.
                this.plgPrinter.doInit();
                this.log.append( "Communication opened\n" );
            } else if( e.getSource().equals( this.btnPrint ) ) {
                this.log.append( "Printing...\n" );
                // doPrint blocks here until the printer answers or 5000 ms pass, and the window
                // does not repaint meanwhile; a failure skips the "Print done" line.
                this.plgPrinter.doPrint( "<RC100,200><F2><HW4,2>ACME test ticket<RC200,250><oP18><X3>^ACME^<q>" );
                this.log.append( "Print done\n" );
            } else if( e.getSource().equals( this.btnPrintCut ) ) {
                this.log.append( "Printing...\n" );
                // This command differs from the Print button's only in its last tag.
                this.plgPrinter.doPrint( "<RC100,200><F2><HW4,2>ACME test ticket<RC200,250><oP18><X3>^ACME^<p>" );
                this.log.append( "Print end cut done\n" );
            } else if( e.getSource().equals( this.btnClose ) ) {
                this.log.append( "Releasing printer\n" );
                this.plgPrinter.finalizePlugin();
                this.log.append( "Printer released\n" );
            } else if( e.getSource().equals( this.btnFeed ) ) {
                this.log.append( "Feeding...\n" );
                // sendRawData writes nothing when the plugin has no link, yet the done line is
                // still logged.
                this.plgPrinter.sendRawData( "<q>".getBytes( "US-ASCII" ) );
                this.log.append( "Feed done\n" );
            } else if( e.getSource().equals( this.btnEnableHID ) ) {
                this.log.append( "Enable HID...\n" );
                this.plgPrinter.sendRawData( "<usbh>".getBytes( "US-ASCII" ) );
                this.log.append( "Enable HID done\n" );
            } else if( e.getSource().equals( this.btnDisableHID ) ) {
                this.log.append( "Disable HID...\n" );
                this.plgPrinter.sendRawData( "<usbp>".getBytes( "US-ASCII" ) );
                this.log.append( "Disable HID done\n" );
            }
        } catch( Throwable t ) {
            // Stack frames are appended one per line after the exception class and message.
            log.append( "Error\n" );
            log.append( t.getClass().getName() + " - " + t.getMessage() + "\n" );
            StackTraceElement[] ele = t.getStackTrace();
            for( StackTraceElement el : ele ) {
                log.append( el.toString() + "\n" );
            }
        }
    }

}
