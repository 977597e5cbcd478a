/*
 * Opens a window for trying the receipt plugin by hand. Four buttons each build a receipt
 * DOEnt_DocTemplate with fixed text and hand it to the plugin's processDoc, with or without a
 * forced cut. The other two buttons open and release the device through VgsDevicesConnector
 * directly, so they leave the plugin status untouched. Each step is logged to the text area, and
 * any Throwable is written there with its class, message and stack trace.
 */
package com.alvorio.app.pos.plugin;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.alvorio.app.pos.plugin.library.VgsDevicesConnector;
import com.alvorio.cl.JvUtils;
import com.alvorio.entity.dataobject.DOEnt_DocTemplate;
import com.alvorio.ticket.lookup.LkSNDocEditorType;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;

public class PlgPrnEpsonTestForm extends JFrame implements ActionListener {
    
    private TextArea log = new TextArea();
    private Button btnPrint = new Button( "Print" );
    private Button btnPrintCut = new Button( "Print and cut" );
    private Button btnPrintCutChinese = new Button( "Print chinese and cut" );
    private Button btnOpenPrinter = new Button( "Open printer" );
    private Button btnReleasePrinter = new Button( "Release printer" );
    private Button btnPrintLogo = new Button( "PrintLogo" );
    
    /**
     * All buttons act on this plugin instance and its configured device name.
     */
    private final transient PlgPrnEpson plgPrinter;
    
    public PlgPrnEpsonTestForm( PlgPrnEpson plgPrinter ) {
        this.plgPrinter = plgPrinter;
        setTitle( "EPSON Printer test" );
        setSize( 500, 300 );
        setLocationRelativeTo( null );
        setDefaultCloseOperation( JFrame.DISPOSE_ON_CLOSE );
        
        Panel pButtons = new Panel();
        Panel p1 = new Panel();
        p1.setPreferredSize( new Dimension( 200, 80 ) );
        // Two columns with as many rows as needed, so the six buttons form three rows in the order
        // they are added.
        pButtons.setLayout( new GridLayout( 0, 2 ) );
        pButtons.add( btnPrintCut );
        btnPrintCut.addActionListener( this );
        pButtons.add( btnPrintCutChinese );
        btnPrintCutChinese.addActionListener( this );
        pButtons.add( btnPrint );
        btnPrint.addActionListener( this );
        pButtons.add( btnOpenPrinter );
        btnOpenPrinter.addActionListener( this );
        pButtons.add( btnReleasePrinter );
        btnReleasePrinter.addActionListener( this );
        pButtons.add( btnPrintLogo );
        btnPrintLogo.addActionListener( this );
        p1.add( pButtons );
        add( p1, BorderLayout.PAGE_START );
        add( log, BorderLayout.CENTER );
    }
    
    @Override
    public void actionPerformed( ActionEvent e ) {
        try {
            if( e.getSource().equals( btnPrint ) ) {
                log.append( "Printing...\n" );
                DOEnt_DocTemplate template = new DOEnt_DocTemplate();
                // doProcessDoc checks DocEditorType, which must be Receipt; DocTemplateType is set
                // to the same value.
                template.DocTemplate.DocEditorType.setLkValue( LkSNDocEditorType.Receipt );
                template.DocTemplate.DocTemplateType.setLkValue( LkSNDocEditorType.Receipt );
                template.DocTemplate.DocData.setString( "*** ACME ACME ACME ***\nEPSON Printer test\n*** ACME ACME ACME ***\n<BARCODE ACME>" );
                // forceCut is false, so no cut tag is appended to this text.
                plgPrinter.processDoc( template.DocTemplate, false, null );
                log.append( "Print done\n" );
            } else if( e.getSource().equals( btnPrintCut ) ) {
                log.append( "Printing...\n" );
                DOEnt_DocTemplate template = new DOEnt_DocTemplate();
                template.DocTemplate.DocEditorType.setLkValue( LkSNDocEditorType.Receipt );
                template.DocTemplate.DocTemplateType.setLkValue( LkSNDocEditorType.Receipt );
                String str = "*** ACME ACME ACME ***\nEPSON Printer test\n<BARCODE {data:ACME}>";
                template.DocTemplate.DocData.setString( str );
                // forceCut is true, which makes doProcessDoc append the cut tag after this text.
                plgPrinter.processDoc( template.DocTemplate, true, null );
                log.append( "Print and cut done\n" );
            } else if( e.getSource().equals( btnPrintCutChinese ) ) {
                log.append( "Printing...\n" );
                DOEnt_DocTemplate template = new DOEnt_DocTemplate();
                template.DocTemplate.DocEditorType.setLkValue( LkSNDocEditorType.Receipt );
                template.DocTemplate.DocTemplateType.setLkValue( LkSNDocEditorType.Receipt );
                // The non-ASCII characters in this line are written as Unicode escapes.
                String str = "*** ACME ACME ACME ***\nEPSON Printer test\n*** \u4e2d\u6587\u5b57 \u2013 \u6e2c\u8a66\u516c\u53f8 ***\n<BARCODE ACME>";
                // Encodes the text to cp-950 bytes and carries them one per char in an ISO-8859-1
                // string, the same conversion doProcessDoc applies when the plugin's chinese flag
                // is set.
                byte[] iso936Data = str.getBytes( "x-windows-950" );
                str = new String( iso936Data, "ISO-8859-1" );
                template.DocTemplate.DocData.setString( str );
                plgPrinter.processDoc( template.DocTemplate, true, null );
                log.append( "Print and cut done\n" );
            } else if( e.getSource().equals( btnPrintLogo ) ) {
                log.append( "Printing logo...\n" );
                DOEnt_DocTemplate template = new DOEnt_DocTemplate();
                template.DocTemplate.DocEditorType.setLkValue( LkSNDocEditorType.Receipt );
                template.DocTemplate.DocTemplateType.setLkValue( LkSNDocEditorType.Receipt );
                // The cut tag is already written into the text here, so forceCut stays false.
                template.DocTemplate.DocData.setString( "<FILELOGO {filename:\"C:\\Temp\\DIR-logo1.bmp\"; width:253}><CUT>" );
                plgPrinter.processDoc( template.DocTemplate, false, null );
                log.append( "Print logo done\n" );
            } else if( e.getSource().equals( btnOpenPrinter ) ) {
                log.append( "Opening...\n" );
                // 255-byte native buffer for the connector's error text, read back as a wide
                // string only when opening fails.
                Pointer pErrorMsg = new Memory( 255 );
                try {
                    // Opens the device by the plugin's device name without going through doInit,
                    // so the plugin status does not change.
                    if( VgsDevicesConnector.OPOSPrnOpenCom( plgPrinter.getPrinterName(), pErrorMsg ) ) {
                        log.append( "Printer communication opened\n" );
                    } else {
                        log.append( "Failed to open communication opened: " + pErrorMsg.getWideString( 0 ) + "\n" );
                    }
                } catch( Throwable t ) {
                    t.printStackTrace();
                    log.append( JvUtils.getErrorMessage( t ) );
                }
            } else if( e.getSource().equals( btnReleasePrinter ) ) {
                log.append( "Releasing...\n" );
                try {
                    // Releases the device directly, bypassing finalizePlugin and its initialized
                    // check.
                    VgsDevicesConnector.OPOSPrnReleaseCom( plgPrinter.getPrinterName() );
                    log.append( "Printer released\n" );
                } catch( Throwable t ) {
                    t.printStackTrace();
                    log.append( JvUtils.getErrorMessage( t ) );
                }
            }
        } catch( Throwable t ) {
            // Errors from the four template buttons land here; the open and release buttons catch
            // their own errors and log only the message.
            log.append( "Error\n" );
            log.append( t.getClass().getName() + " - " + t.getMessage() + "\n" );
            StackTraceElement[] ele = t.getStackTrace();
            for( StackTraceElement el : ele ) {
                log.append( el.toString() + "\n" );
            }
        }
    }
    
}
