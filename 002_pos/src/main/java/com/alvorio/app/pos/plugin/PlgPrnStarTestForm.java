/*
 * Small window for trying out a PlgPrnStar by hand. Each of its two buttons builds the same fixed
 * Receipt template, holding text lines and one <BARCODE VGS> tag, and passes it to the plugin's
 * processDoc: one passes forceCut false and the other passes true. Progress lines go to the text
 * area, and so do the exception class, message and full stack trace of any Throwable.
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

public class PlgPrnStarTestForm extends JFrame implements ActionListener {
	private TextArea log = new TextArea();
	private java.awt.Button btnPrint = new Button("Print");
	private java.awt.Button btnPrintCut = new Button("Print and cut");

	private final transient PlgPrnStar plgPrinter;

	/**
	 * Keeps the plugin passed in by PlgPrnStar.test(). Both buttons register this form as their
	 * listener, so actionPerformed tells them apart by event source.
	 */
	public PlgPrnStarTestForm(PlgPrnStar plgPrinter) {
		super();
		this.plgPrinter = plgPrinter;
		
		// setup
		this.setTitle("STAR Printer test");
		this.setSize(500, 300);
		this.setLocationRelativeTo(null);
		// Closing the window disposes only this frame.
		this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		
		// add graphical components
		Panel pButtons = new Panel();
		Panel p1 = new Panel();
		p1.setPreferredSize(new Dimension(200, 80));
		pButtons.setLayout(new GridLayout(0, 2));
		pButtons.add(btnPrintCut);
		btnPrintCut.addActionListener(this);
		pButtons.add(btnPrint);
		btnPrint.addActionListener(this);
		p1.add(pButtons);
		this.add(p1, BorderLayout.PAGE_START);
		this.add(log, BorderLayout.CENTER);		
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			if (e.getSource().equals(btnPrint)) {
				log.append("Printing..." + "\n");
				DOEnt_DocTemplate template = new DOEnt_DocTemplate();
				template.DocTemplate.DocEditorType.setLkValue(LkSNDocEditorType.Receipt);
				template.DocTemplate.DocTemplateType.setLkValue(LkSNDocEditorType.Receipt);
				// The template is typed Receipt because PlgPrnStar.doProcessDoc throws on any
				// other editor type. That method cuts out the BARCODE tag and writes its data,
				// VGS, as a barcode command.
				template.DocTemplate.DocData.setString("*** VGS VGS VGS ***\n" + "EPSON Printer test\n" + "<BARCODE VGS>" + "*** VGS VGS VGS ***\n\n\n\n");
				plgPrinter.processDoc(template.DocTemplate, false, null);
				log.append("Print done"+ "\n");
			}
			else if (e.getSource().equals(btnPrintCut)) {
				log.append("Printing..." + "\n");
				DOEnt_DocTemplate template = new DOEnt_DocTemplate();
				template.DocTemplate.DocEditorType.setLkValue(LkSNDocEditorType.Receipt);
				template.DocTemplate.DocTemplateType.setLkValue(LkSNDocEditorType.Receipt);
				template.DocTemplate.DocData.setString("*** VGS VGS VGS ***\n" + "EPSON Printer test\n" + "<BARCODE VGS>" + "*** VGS VGS VGS ***\n\n\n\n");
				plgPrinter.processDoc(template.DocTemplate, true, null);
				log.append("Print and cut done"+ "\n");
			}
		} catch (Throwable t) {
			log.append("Error"+ "\n");
			log.append(t.getClass().getName() + " - " + t.getMessage() + "\n");
			StackTraceElement[] ele = t.getStackTrace();
			for (StackTraceElement el : ele ) {
				log.append(el.toString() + "\n");
			}
		}
	}
}
