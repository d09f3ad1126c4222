/*
 * Checks that the Swing GUI built from a UPPAAL model string draws one titled panel per template
 * instance, and that marking a current location changes only the pixels at that location. Both
 * tests load MODEL through setUppaalModel. The second test paints the templates panel off screen
 * before and after each updateCurrentLocation call, and compares the images with centreOfChange.
 */
package gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

import org.junit.jupiter.api.Test;

class GUITest {

	/** P1 moves between A (id0) and B (id1), 200 apart; R is looped over its parameter. */
	static final String MODEL = """
			<?xml version="1.0" encoding="utf-8"?>
			<!DOCTYPE nta PUBLIC '-//Uppaal Team//DTD Flat System 1.1//EN' 'http://www.it.uu.se/research/group/darts/uppaal/flat-1_2.dtd'>
			<nta>
			<declaration>clock x; chan go;</declaration>
			<template><name x="5" y="5">P</name><declaration>int n;</declaration>
			<location id="id0" x="0" y="0"><name x="-10" y="-30">A</name><label kind="invariant" x="-10" y="15">x &lt;= 5</label></location>
			<location id="id1" x="200" y="0"><name x="190" y="-30">B</name><committed/></location>
			<init ref="id0"/>
			<transition><source ref="id0"/><target ref="id1"/><label kind="guard" x="80" y="-20">x &gt;= 2</label><label kind="synchronisation" x="80" y="-5">go!</label><label kind="assignment" x="80" y="10">n = 1</label></transition>
			<transition><source ref="id1"/><target ref="id0"/><nail x="100" y="60"/></transition>
			</template>
			<template><name>R</name><parameter>const int[0,1] i</parameter><location id="id2" x="0" y="0"><urgent/></location><init ref="id2"/></template>
			<system>P1 = P();
			system P1, R;</system>
			</nta>
			""";

	@Test
	void instancesAreTheEnginesAndEachHasATitledDrawing() {
		GUI gui = new GUI();
		gui.setUppaalModel(MODEL);
		// Instance numbers follow the system line: P1 is named and gets 1, and R, whose parameter
		// is const int[0,1] i, is expanded into R(0) and R(1).
		assertEquals(Map.of(1, "P1", 2, "R(0)", 3, "R(1)"), gui.getInstances());

		JPanel panel = gui.getTemplatesPanel();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < panel.getComponentCount(); i++) {
			// Each child of the templates panel is expected to be a JComponent with a
			// TitledBorder; any other child makes the cast throw.
			titles.add(((TitledBorder) ((JComponent) panel.getComponent(i)).getBorder()).getTitle());
		}
		assertEquals(List.of("P1", "R(0)", "R(1)"), titles);
	}

	@Test
	void onlyTheCurrentLocationIsMarked() {
		GUI gui = new GUI();
		gui.setUppaalModel(MODEL);
		JPanel panel = gui.getTemplatesPanel();
		// The drawing with no location marked is the baseline that both marked drawings are
		// compared against.
		BufferedImage none = paint(panel);
		gui.updateCurrentLocation(1, "id0");
		BufferedImage atA = paint(panel);
		gui.updateCurrentLocation(1, "id1");
		BufferedImage atB = paint(panel);

		// The pixels that differ from the unmarked drawing form one mark, and moving to B moves
		// that mark by the 200 pixels from A to B.
		double[] markA = centreOfChange(none, atA);
		double[] markB = centreOfChange(none, atB);
		// A lies at x 0 and B at x 200 in the model, both at y 0, so the mark's centre should
		// shift by 200 on x and 0 on y, within 2 pixels.
		assertEquals(200, markB[0] - markA[0], 2);
		assertEquals(0, markB[1] - markA[1], 2);
	}

	private static BufferedImage paint(JPanel panel) {
		// A panel that is never shown has no size, so it is given its preferred size and laid out
		// before paint can draw its children into the image.
		panel.setSize(panel.getPreferredSize());
		panel.doLayout();
		BufferedImage image = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		panel.paint(g);
		g.dispose();
		return image;
	}

	/** The centre of the pixels that differ; NaN when none do. */
	private static double[] centreOfChange(BufferedImage a, BufferedImage b) {
		// Sums the coordinates of every pixel that differs, then averages them.
		double x = 0, y = 0, n = 0;
		for (int i = 0; i < a.getWidth(); i++) {
			for (int j = 0; j < a.getHeight(); j++) {
				if (a.getRGB(i, j) != b.getRGB(i, j)) {
					x += i;
					y += j;
					n++;
				}
			}
		}
		// With no differing pixel, n stays 0 and both entries are 0.0/0.0 = NaN, so the assertions
		// on the difference fail.
		return new double[] { x / n, y / n };
	}
}
