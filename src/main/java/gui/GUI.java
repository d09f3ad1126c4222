package gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import elteto.ast.ASTNode;
import elteto.parser.UppaalParser;
import elteto.symboltable.SymbolTable;
import elteto.taskgraph.TaskGraph;
import elteto.taskgraph.TaskGraphInterpreter;

/**
 * Swing view of a model: the template of each instance drawn as in the model file, with the
 * instance's current location marked.
 */
public class GUI {

	/** Radius of a location circle. */
	private static final int RADIUS = 10;
	/** Free space around a drawing. */
	private static final int MARGIN = 20;
	private static final Color CURRENT = new Color(255, 90, 90);

	private ASTNode.UppaalXmlFile file;
	/** Instance id to name, as the engine's interpreter numbers and names them. */
	private HashMap<Integer, String> instances;
	/** Instance id to the name of its template. */
	private HashMap<Integer, String> templates;
	/** Instance id to its drawing, once the panel is built. */
	private HashMap<Integer, Drawing> drawings = new HashMap<Integer, Drawing>();
	/**
	 * Invariant text by template name and location id. The tree keeps no text for invariants, so
	 * it is read from the XML.
	 */
	private HashMap<String, String> invariants = new HashMap<String, String>();

	/**
	 * Parses the model and runs its global graph, as the engine loads a model, to learn its
	 * instances. A model that does not parse throws an IllegalArgumentException with the
	 * parser's message.
	 */
	public void setUppaalModel(String xml) {
		try {
			file = UppaalParser.parseModel(xml);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// The DOCTYPE names a DTD on the web, which is not needed.
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			NodeList templateNodes = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)))
					.getElementsByTagName("template");
			for (int i = 0; i < templateNodes.getLength(); i++) {
				Element template = (Element) templateNodes.item(i);
				String name = template.getElementsByTagName("name").item(0).getTextContent().trim();
				NodeList labels = template.getElementsByTagName("label");
				for (int j = 0; j < labels.getLength(); j++) {
					Element label = (Element) labels.item(j);
					if (label.getAttribute("kind").equals("invariant")) {
						invariants.put(name + "/" + ((Element) label.getParentNode()).getAttribute("id"),
								label.getTextContent());
					}
				}
			}
		} catch (Exception e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
		SymbolTable st = new SymbolTable(file);
		HashMap<Integer, TaskGraph> graphs = file.getAllTaskGraphs(st);
		TaskGraphInterpreter in = new TaskGraphInterpreter();
		in.setSymbolTable(st);
		in.setTaskGraphs(graphs);
		in.interpret(graphs.get(0), TaskGraphInterpreter.GLOBAL_SECTION, false);
		instances = in.getInstanceNames();
		templates = in.getTemplates();
	}

	public HashMap<Integer, String> getInstances() {
		return instances;
	}

	/**
	 * One drawing per instance, top to bottom, each titled with the instance's name.
	 */
	public JPanel getTemplatesPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		for (Integer id : instances.keySet()) {
			for (ASTNode.Template template : file.getTemplates()) {
				if (template.getName().equals(templates.get(id))) {
					Drawing drawing = new Drawing(template, instances.get(id), invariants);
					drawings.put(id, drawing);
					panel.add(drawing);
				}
			}
		}
		return panel;
	}

	/**
	 * Marks the location with the given XML id as the instance's current one, which unmarks the
	 * previous one.
	 */
	public void updateCurrentLocation(int instanceId, String locationId) {
		Drawing drawing = drawings.get(instanceId);
		drawing.current = locationId;
		drawing.repaint();
	}

	/** A text drawn with its top left corner at x, y. */
	private record Label(String text, int x, int y, Color color) {
	}

	/**
	 * The drawing of one template. It keeps model coordinates and shifts them by dx, dy when
	 * painting, so that the leftmost and topmost item lies at the margin.
	 */
	private static class Drawing extends JPanel {
		final ASTNode.Template template;
		/** Centre of each location and branch point, by XML id. */
		final HashMap<String, Point> points = new HashMap<String, Point>();
		final List<Label> labels = new ArrayList<Label>();
		/** XML id of the current location, or null. */
		String current;
		int dx;
		int dy;

		Drawing(ASTNode.Template template, String title, HashMap<String, String> invariants) {
			this.template = template;
			setBorder(BorderFactory.createTitledBorder(title));
			setBackground(Color.WHITE);
			setAlignmentX(LEFT_ALIGNMENT);
			FontMetrics fm = getFontMetrics(getFont());
			int line = fm.getHeight();

			for (ASTNode.Location location : template.getLocations()) {
				Point p = point(location.getAttributes(), new Point());
				points.put(value(location.getAttributes(), "id"), p);
				// A location without a name element has no name attributes, and its id is not shown.
				ASTNode.NameAttributes name = location.getNameAttributes();
				if (name != null) {
					label(location.getName(), name.getAttributes(), new Point(p.x + RADIUS, p.y - RADIUS - line),
							new Color(128, 0, 0));
				}
				ASTNode.Invariant invariant = location.getInvariant();
				if (invariant != null) {
					String text = invariants.get(template.getName() + "/" + value(location.getAttributes(), "id"));
					label(text, invariant.getAttributes(), new Point(p.x + RADIUS, p.y + RADIUS), new Color(128, 0, 128));
				}
			}
			for (ASTNode.BranchPoint branchPoint : template.getBranchPoints()) {
				points.put(value(branchPoint.getAttributes(), "id"), point(branchPoint.getAttributes(), new Point()));
			}
			for (ASTNode.Transition transition : template.getTransitions()) {
				Point s = points.get(transition.getSource().getLocRef().getLocationID());
				Point t = transition.getNailList() != null ? nail(transition.getNailList().get(0))
						: points.get(transition.getTarget().getLocRef().getLocationID());
				// Labels without a position are stacked at the middle of the first segment.
				Point middle = new Point((s.x + t.x) / 2, (s.y + t.y) / 2);
				if (transition.getSelect() != null) {
					label(transition.getSelect().getInputText(), transition.getSelect().getAttributes(), middle,
							new Color(150, 100, 0));
				}
				if (transition.getGuard() != null) {
					label(transition.getGuard().getInputText(), transition.getGuard().getAttributes(), middle,
							new Color(0, 128, 0));
				}
				if (transition.getSynchronisation() != null) {
					label(transition.getSynchronisation().getInputText(),
							transition.getSynchronisation().getAttributeList(), middle, new Color(0, 128, 128));
				}
				if (transition.getAssignment() != null) {
					label(transition.getAssignment().getInputText(), transition.getAssignment().getAttributes(),
							middle, new Color(0, 0, 200));
				}
			}

			Rectangle bounds = null;
			for (Point p : points.values()) {
				bounds = union(bounds, new Rectangle(p.x - RADIUS, p.y - RADIUS, 2 * RADIUS, 2 * RADIUS));
			}
			for (ASTNode.Transition transition : template.getTransitions()) {
				if (transition.getNailList() != null) {
					for (ASTNode.Nail nail : transition.getNailList()) {
						bounds = union(bounds, new Rectangle(nail(nail)));
					}
				}
			}
			for (Label label : labels) {
				bounds = union(bounds, new Rectangle(label.x(), label.y(), fm.stringWidth(label.text()), line));
			}
			if (bounds == null) {
				bounds = new Rectangle();
			}
			Insets insets = getInsets();
			dx = insets.left + MARGIN - bounds.x;
			dy = insets.top + MARGIN - bounds.y;
			Dimension size = new Dimension(bounds.width + 2 * MARGIN + insets.left + insets.right,
					bounds.height + 2 * MARGIN + insets.top + insets.bottom);
			setPreferredSize(size);
			setMaximumSize(size);
		}

		/**
		 * Adds a label, a row per line of its text, at its position or else at fallback, which then
		 * moves below it, so that labels without a position are stacked.
		 */
		private void label(String text, ASTNode.AttributeList attributes, Point fallback, Color color) {
			Point at = point(attributes, new Point(fallback));
			int line = getFontMetrics(getFont()).getHeight();
			for (String row : text.split("\n")) {
				labels.add(new Label(row.strip(), at.x, at.y, color));
				at.y += line;
				fallback.y += line;
			}
		}

		@Override
		protected void paintComponent(Graphics graphics) {
			super.paintComponent(graphics);
			Graphics2D g = (Graphics2D) graphics.create();
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.translate(dx, dy);
			FontMetrics fm = g.getFontMetrics();

			for (ASTNode.Transition transition : template.getTransitions()) {
				String source = transition.getSource().getLocRef().getLocationID();
				String target = transition.getTarget().getLocRef().getLocationID();
				List<Point> path = new ArrayList<Point>();
				path.add(points.get(source));
				if (transition.getNailList() != null) {
					for (ASTNode.Nail nail : transition.getNailList()) {
						path.add(nail(nail));
					}
				}
				path.add(points.get(target));
				// The line leaves and enters locations at their circle; branch points are
				// reached at their centre, without an arrow.
				int n = path.size();
				path.set(0, edge(path.get(0), path.get(1), isLocation(source) ? RADIUS : 0));
				path.set(n - 1, edge(path.get(n - 1), path.get(n - 2), isLocation(target) ? RADIUS : 0));
				g.setColor(Color.BLACK);
				for (int i = 1; i < n; i++) {
					g.drawLine(path.get(i - 1).x, path.get(i - 1).y, path.get(i).x, path.get(i).y);
				}
				if (isLocation(target)) {
					Point from = path.get(n - 2);
					Point to = path.get(n - 1);
					double angle = Math.atan2(to.y - from.y, to.x - from.x);
					for (double side : new double[] { -0.4, 0.4 }) {
						g.drawLine(to.x, to.y, (int) Math.round(to.x - 10 * Math.cos(angle + side)),
								(int) Math.round(to.y - 10 * Math.sin(angle + side)));
					}
				}
			}

			String initial = template.getInitialLocation() == null ? null
					: template.getInitialLocation().getInitialLocationName();
			for (ASTNode.Location location : template.getLocations()) {
				String id = value(location.getAttributes(), "id");
				String color = value(location.getAttributes(), "color");
				Point p = points.get(id);
				g.setColor(id.equals(current) ? CURRENT : color != null ? Color.decode(color) : new Color(160, 200, 255));
				g.fillOval(p.x - RADIUS, p.y - RADIUS, 2 * RADIUS, 2 * RADIUS);
				g.setColor(Color.BLACK);
				g.drawOval(p.x - RADIUS, p.y - RADIUS, 2 * RADIUS, 2 * RADIUS);
				if (id.equals(initial)) {
					g.drawOval(p.x - RADIUS + 3, p.y - RADIUS + 3, 2 * RADIUS - 6, 2 * RADIUS - 6);
				}
				ASTNode.LocType type = location.getLocType();
				String mark = type == null ? null : type.isCommitted() ? "C" : type.isUrgent() ? "U" : null;
				if (mark != null) {
					g.drawString(mark, p.x - fm.stringWidth(mark) / 2, p.y + fm.getAscent() / 2 - 1);
				}
			}
			for (ASTNode.BranchPoint branchPoint : template.getBranchPoints()) {
				Point p = points.get(value(branchPoint.getAttributes(), "id"));
				g.fillPolygon(new int[] { p.x - 5, p.x, p.x + 5, p.x }, new int[] { p.y, p.y - 5, p.y, p.y + 5 }, 4);
			}
			for (Label label : labels) {
				g.setColor(label.color());
				g.drawString(label.text(), label.x(), label.y() + fm.getAscent());
			}
			g.dispose();
		}

		private boolean isLocation(String id) {
			for (ASTNode.Location location : template.getLocations()) {
				if (id.equals(value(location.getAttributes(), "id"))) {
					return true;
				}
			}
			return false;
		}
	}

	private static Rectangle union(Rectangle bounds, Rectangle r) {
		return bounds == null ? r : bounds.union(r);
	}

	/** The point r away from centre towards toward. */
	private static Point edge(Point centre, Point toward, int r) {
		double d = centre.distance(toward);
		if (d == 0) {
			return centre;
		}
		return new Point((int) Math.round(centre.x + (toward.x - centre.x) * r / d),
				(int) Math.round(centre.y + (toward.y - centre.y) * r / d));
	}

	private static Point nail(ASTNode.Nail nail) {
		return new Point((int) nail.getPoint().getX(), (int) nail.getPoint().getY());
	}

	/** The x, y attributes as a point, or fallback when there are none. */
	private static Point point(ASTNode.AttributeList attributes, Point fallback) {
		String x = value(attributes, "x");
		if (x == null) {
			return fallback;
		}
		return new Point(Integer.parseInt(x), Integer.parseInt(value(attributes, "y")));
	}

	/** The value of the named attribute, or null. */
	private static String value(ASTNode.AttributeList attributes, String id) {
		if (attributes != null) {
			for (ASTNode.Attribute attribute : attributes) {
				if (attribute.getId().equals(id)) {
					return attribute.getValue();
				}
			}
		}
		return null;
	}
}
