/*
 * Provides a small window for test printing with the printer plugin. Each of its three buttons
 * builds a Receipt template holding sample text with a BARCODE or QRCODE tag and passes it to the
 * plugin's processDoc. It appends progress lines to a text area. Any error is appended there as
 * well, with its class, message and stack trace, instead of escaping the handler.
 */
package com.alvorio.app.pos.plugin;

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
import javax.swing.WindowConstants;

public class PlgPrnZebraImz320TestForm extends JFrame implements ActionListener{

	private TextArea log = new TextArea();
	private Button btnPrint = new Button("Print");
	private Button btnPrintCut = new Button("Print and cut");
	private Button btnPrintQr = new Button("Print QR Code");
	/**
	 * Printer plugin that every button prints through.
	 */
	private final transient PlgPrnZebraImz320 plgPrinter;
	
	public PlgPrnZebraImz320TestForm(PlgPrnZebraImz320 plgPrinter) {
		this.plgPrinter = plgPrinter;
		
		setTitle("iMZ320 Printer test");
		setSize(500, 300);
		setLocationRelativeTo(null);
		// Closing disposes only this window.
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		Panel pButtons = new Panel();
		Panel p1 = new Panel();
		p1.setPreferredSize(new Dimension(200, 80));
		// Zero rows with two columns lays the three buttons out two per row, adding rows as
		// needed.
		pButtons.setLayout(new GridLayout(0, 2));
		pButtons.add(btnPrintCut);
		btnPrintCut.addActionListener(this);
		pButtons.add(btnPrint);
		btnPrint.addActionListener(this);
		pButtons.add(btnPrintQr);
		btnPrintQr.addActionListener(this);
		p1.add(pButtons);
		add(p1, BorderLayout.PAGE_START);
		add(log, BorderLayout.CENTER);		
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			// Buttons are told apart by comparing the event source with each button field.
			if (e.getSource().equals(btnPrint)) {
				log.append("Printing...\n");
				DOEnt_DocTemplate template = new DOEnt_DocTemplate();
				template.DocTemplate.DocEditorType.setLkValue(LkSNDocEditorType.Receipt);
				template.DocTemplate.DocTemplateType.setLkValue(LkSNDocEditorType.Receipt);
				// The BARCODE tag here gives barcode data "ACME" once the plugin strips the tag
				// name.
				template.DocTemplate.DocData.setString("*** \r\nACME park \r\n ACME ***\r\n\n\n\n\n\n\r ZebraiMZ320 Printer test\n\t<BARCODE ACME>*** ACME ACME ACME ***\n\t\n\t\n\t\n\t");
				// forceCut is false only for this button; the other two pass true.
				plgPrinter.processDoc(template.DocTemplate, false, null);
				log.append("Print done\n");
			} else if (e.getSource().equals(btnPrintCut)) {
				log.append("Printing...\n");
				DOEnt_DocTemplate template = new DOEnt_DocTemplate();
				template.DocTemplate.DocEditorType.setLkValue(LkSNDocEditorType.Receipt);
				template.DocTemplate.DocTemplateType.setLkValue(LkSNDocEditorType.Receipt);
				template.DocTemplate.DocData.setString("*** ACME ACME ACME ***\r\nZebraiMZ320 Printer test\r\n<BARCODE ACME>*** ACME ACME ACME ***\n\n\n\n");
				plgPrinter.processDoc(template.DocTemplate, true, null);
				log.append("Print and cut done\n");
			} else if (e.getSource().equals(btnPrintQr)) {
				log.append("Printing...\n");
				DOEnt_DocTemplate template = new DOEnt_DocTemplate();
				template.DocTemplate.DocEditorType.setLkValue(LkSNDocEditorType.Receipt);
				template.DocTemplate.DocTemplateType.setLkValue(LkSNDocEditorType.Receipt);
				// The QRCODE tag carries "ACME" as the QR data.
				template.DocTemplate.DocData.setString("*** ACME ACME ACME ***\r\nZebraiMZ320 Printer test\r\n<QRCODE ACME>\r\n*** ACME ACME ACME ***\r\n\r\n\r\n\r\n");
				plgPrinter.processDoc(template.DocTemplate, true, null);
				log.append("Print QR Code done\n");
			}
		} catch (Throwable t) {
			log.append("Error\n");
			log.append(t.getClass().getName() + " - " + t.getMessage() + "\n");
			StackTraceElement[] ele = t.getStackTrace();
			for (StackTraceElement el : ele) {
				log.append(el.toString() + "\n");
			}
		}
	}
}
