/*
 * Turns an nta XML string into an ASTNode tree whose three children are the global declarations,
 * the templates and the system declaration. readXml parses the XML with the JDK's DOM parser. The
 * text of each declaration, parameter, label and system element goes to its own LabelParser, while
 * template, location and transition copy the element structure and the layout attributes. One
 * typeNames set is passed to every LabelParser of a model, in document order. The system text is
 * parsed last, together with the names of all templates.
 */
package elteto.parser;

import static elteto.parser.LabelParser.NODE;

import elteto.ast.ASTNode;
import elteto.ast.ASTNode.*;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.antlr.runtime.CommonToken;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a timed-automata model (an nta XML document) into an ASTNode tree, and properties into
 * their ASTNode. The XML is read with the JDK's DOM parser; the declarations and labels with
 * LabelParser.
 */
public class UppaalParser {

	/**
	 * Parses a whole model. The tree's children are the global declarations, the templates and
	 * the system declaration; queries are not part of it.
	 */
	public static ASTNode.UppaalXmlFile parseModel(String xmlText) throws ParseException {
		// readXml throws ParseException on malformed XML or when the root element is not nta.
		Element nta = readXml(xmlText);
		// Stays null until a declaration element is met; if there are several, the last one wins.
		DeclList globals = null;
		TemplateList templates = new TemplateList(NODE);
		// Collected here so the system declaration can be parsed against every template name.
		Set<String> templateNames = new HashSet<>();
		Set<String> typeNames = new HashSet<>();
		for (Element e : children(nta)) {
			if (e.getTagName().equals("declaration")) {
				globals = new LabelParser(e.getTextContent(), "global declaration", typeNames).declarations();
			} else if (e.getTagName().equals("template")) {
				Template template = template(e, typeNames);
				templates.addChild(template);
				templateNames.add(template.getName());
			}
		}
		// Only the first system element is used; without one, an empty system text is parsed.
		Element system = child(nta, "system");
		UppaalXmlFile file = new UppaalXmlFile(NODE);
		// An empty declaration list stands in for a missing global declaration element, so the
		// tree always has its three children in the same order.
		file.addChild(globals != null ? globals : new LabelParser("", "global declaration").declarations());
		file.addChild(templates);
		file.addChild(new LabelParser(system != null ? system.getTextContent() : "", "system declaration", typeNames)
				.system(templateNames));
		return file;
	}

	/**
	 * Parses a property: A[] e, E<> e, p --> q or p -->[t] q, or a plain expression.
	 */
	public static ASTNode parseProperty(String text) throws ParseException {
		return new LabelParser(text, "property").property();
	}

	private static Element readXml(String xmlText) throws ParseException {
		Element root;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// The document type names a DTD on the web; it is not fetched.
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// DefaultHandler ignores warnings and recoverable errors and throws on fatal ones, so
			// only fatal errors reach the catch blocks below.
			builder.setErrorHandler(new DefaultHandler());
			root = builder.parse(new InputSource(new StringReader(xmlText))).getDocumentElement();
		} catch (SAXParseException e) {
			throw new ParseException("XML, line " + e.getLineNumber() + ": " + e.getMessage());
		} catch (Exception e) {
			throw new ParseException("XML: " + e.getMessage());
		}
		if (!root.getTagName().equals("nta")) {
			throw new ParseException("XML: expected the element nta but found " + root.getTagName());
		}
		return root;
	}

	private static Template template(Element e, Set<String> typeNames) throws ParseException {
		Element nameElement = child(e, "name");
		// The name is trimmed, so a whitespace-only name counts as missing.
		String name = nameElement == null ? "" : nameElement.getTextContent().trim();
		if (name.isEmpty()) {
			throw new ParseException("XML: a template has no name");
		}
		String where = "template " + name;
		Template template = new Template(NODE, name);
		NameAttributes nameAttributes = new NameAttributes(NODE);
		nameAttributes.addChild(attributes(nameElement));
		template.addChild(nameAttributes);

		Element parameter = child(e, "parameter");
		// A blank parameter adds no child at all, whereas the declaration below always adds a
		// list, parsed from empty text when the element is absent.
		if (parameter != null && !parameter.getTextContent().isBlank()) {
			template.addChild(new LabelParser(parameter.getTextContent(), where + ", parameter", typeNames).parameters());
		}
		Element declaration = child(e, "declaration");
		String declarations = declaration == null ? "" : declaration.getTextContent();
		template.addChild(new LabelParser(declarations, where + ", declaration", typeNames).declarations());

		LocationList locations = new LocationList(NODE);
		BranchPointList branchPoints = new BranchPointList(NODE);
		TransitionList transitions = new TransitionList(NODE);
		Init init = null;
		// A single pass collects children of any order; if there are several init elements, the
		// last one wins, and unknown tags are ignored.
		for (Element c : children(e)) {
			switch (c.getTagName()) {
			case "location":
				locations.addChild(location(c, where, typeNames));
				break;
			case "branchpoint":
				BranchPoint branchPoint = new BranchPoint(NODE);
				branchPoint.addChild(attributes(c));
				branchPoints.addChild(branchPoint);
				break;
			case "init":
				init = new Init(NODE);
				init.addChild(new LocRef(NODE, c.getAttribute("ref")));
				break;
			case "transition":
				transitions.addChild(transition(c, where, typeNames));
				break;
			default:
				break;
			}
		}
		// Only a template with locations needs an initial location.
		if (init == null && locations.size() > 0) {
			throw new ParseException(where + ": no initial location (init)");
		}
		// The child order is fixed: name attributes, parameters if any, declarations, locations,
		// branch points, init if any, transitions.
		template.addChild(locations);
		template.addChild(branchPoints);
		if (init != null) {
			template.addChild(init);
		}
		template.addChild(transitions);
		return template;
	}

	/**
	 * A location is named by its name element, or by its id when it has none.
	 */
	private static Location location(Element e, String where, Set<String> typeNames) throws ParseException {
		String id = e.getAttribute("id");
		Element nameElement = child(e, "name");
		// The trimmed name text is used when a name element exists, otherwise the id attribute.
		Location location = new Location(NODE, nameElement != null ? nameElement.getTextContent().trim() : id);
		location.addChild(attributes(e));
		if (nameElement != null) {
			NameAttributes nameAttributes = new NameAttributes(NODE);
			nameAttributes.addChild(attributes(nameElement));
			location.addChild(nameAttributes);
		}
		where = where + ", location " + id;
		for (Element label : children(e, "label")) {
			String text = label.getTextContent();
			if (text.isBlank()) {
				continue;
			}
			// Label kinds other than invariant and exponentialrate are skipped without being
			// parsed.
			String kind = label.getAttribute("kind");
			LabelParser parser = new LabelParser(text, where + ", " + kind, typeNames);
			if (kind.equals("invariant")) {
				Invariant invariant = new Invariant(NODE);
				invariant.addChild(attributes(label));
				invariant.addChild(parser.expressionLabel());
				location.addChild(invariant);
			} else if (kind.equals("exponentialrate")) {
				ExponentialRate rate = new ExponentialRate(NODE);
				rate.addChild(attributes(label));
				rate.addChild(parser.rate());
				location.addChild(rate);
			}
		}
		// Urgent and committed are marked by the presence of child elements; if both are present,
		// LocType gets two children, urgent first.
		boolean urgent = child(e, "urgent") != null;
		boolean committed = child(e, "committed") != null;
		if (urgent || committed) {
			LocType type = new LocType(NODE);
			if (urgent) {
				// Default nodes carry LabelParser token types, so these marks match the tokens a
				// parsed keyword would have.
				type.addChild(new Default(new CommonToken(LabelParser.URGENT_LOCATION, "urgent")));
			}
			if (committed) {
				type.addChild(new Default(new CommonToken(LabelParser.COMMITTED, "committed")));
			}
			location.addChild(type);
		}
		return location;
	}

	private static Transition transition(Element e, String where, Set<String> typeNames) throws ParseException {
		Element source = child(e, "source");
		Element target = child(e, "target");
		// A transition needs both endpoints; its error context then reads e.g. "transition id0 ->
		// id1, guard".
		if (source == null || target == null) {
			throw new ParseException(where + ": a transition has no source or target");
		}
		Transition transition = new Transition(NODE);
		Source sourceNode = new Source(NODE);
		sourceNode.addChild(new LocRef(NODE, source.getAttribute("ref")));
		transition.addChild(sourceNode);
		Target targetNode = new Target(NODE);
		targetNode.addChild(new LocRef(NODE, target.getAttribute("ref")));
		transition.addChild(targetNode);

		where = where + ", transition " + source.getAttribute("ref") + " -> " + target.getAttribute("ref");
		for (Element label : children(e, "label")) {
			String text = label.getTextContent();
			if (text.isBlank()) {
				continue;
			}
			String kind = label.getAttribute("kind");
			LabelParser parser = new LabelParser(text, where + ", " + kind, typeNames);
			ASTNode node;
			ASTNode value;
			// Select, guard, synchronisation and assignment nodes keep the raw label text and
			// probability does not; any other kind skips to the next label before a node is built.
			switch (kind) {
			case "select":
				node = new Select(NODE, text);
				value = parser.selects();
				break;
			case "guard":
				node = new Guard(NODE, text);
				value = parser.expressionLabel();
				break;
			case "synchronisation":
				node = new Synchronisation(NODE, text);
				value = parser.sync(text);
				break;
			case "assignment":
				node = new Assignment(NODE, text);
				value = parser.assignments();
				break;
			case "probability":
				node = new Probability(NODE);
				value = parser.expressionLabel();
				break;
			default:
				continue;
			}
			// Each label node holds its attribute list first, then the parsed value.
			node.addChild(attributes(label));
			node.addChild(value);
			transition.addChild(node);
		}
		// A NailList is added only when there are nails, and each nail keeps only its attributes.
		List<Element> nails = children(e, "nail");
		if (!nails.isEmpty()) {
			NailList nailList = new NailList(NODE);
			for (Element nail : nails) {
				Nail nailNode = new Nail(NODE);
				nailNode.addChild(attributes(nail));
				nailList.addChild(nailNode);
			}
			transition.addChild(nailList);
		}
		return transition;
	}

	/**
	 * The element's id, x, y and color attributes, those it has.
	 */
	private static AttributeList attributes(Element e) {
		AttributeList list = new AttributeList(NODE);
		// The attributes come in the fixed order id, x, y, color, and absent ones are left out, so
		// the list may be empty.
		for (String name : new String[] { "id", "x", "y", "color" }) {
			if (e.hasAttribute(name)) {
				list.addChild(new Attribute(NODE, name, e.getAttribute(name)));
			}
		}
		return list;
	}

	private static List<Element> children(Element e) {
		List<Element> result = new ArrayList<>();
		// Only element children are kept, in document order; text and comment nodes are skipped.
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				result.add((Element) n);
			}
		}
		return result;
	}

	private static List<Element> children(Element e, String tag) {
		List<Element> result = children(e);
		result.removeIf(c -> !c.getTagName().equals(tag));
		return result;
	}

	private static Element child(Element e, String tag) {
		List<Element> result = children(e, tag);
		// Returns the first child with that tag, or null.
		return result.isEmpty() ? null : result.get(0);
	}
}
