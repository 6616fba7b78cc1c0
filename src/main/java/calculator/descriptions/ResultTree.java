/*
 * Builds a named tree of cost items for a calculation result, where each node holds a cost, a text
 * content or neither. The parent-linking constructors attach a node to its parent's child map. The
 * add methods return an existing child of the same name instead of replacing it. Adding a cost
 * child through add pushes that cost up into every ancestor, so inner nodes hold running totals.
 * eval can recompute those totals from the leaves. toString and toXML walk the tree depth-first to
 * render it.
 */
package calculator.descriptions;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class ResultTree {

	public ResultTree parent;
	private Double cost;
	public String name;
	public String content;
	/**
	 * Stays null until the first child is attached; the constructors create a LinkedHashMap, so
	 * children keep insertion order.
	 */
	private Map<String, ResultTree> children;

	public ResultTree(String name) {
		this.name = name;
	}

	/**
	 * Registering directly in the parent adds no cost to it; only the add methods call pushUp.
	 */
	public ResultTree(ResultTree parent, String name) {
		this(name);
		this.parent = parent;
		if (parent.children == null) {
			parent.children = new LinkedHashMap<>();
		}
		parent.children.put(name, this);
	}

	public ResultTree(String name, double cost) {
		this.cost = cost;
		this.name = name;
	}

	public ResultTree(ResultTree parent, String name, double cost) {
		this(name, cost);
		this.parent = parent;
		if (parent.children == null) {
			parent.children = new LinkedHashMap<>();
		}
		parent.children.put(name, this);
	}

	public ResultTree(String name, String content) {
		this.content = content;
		this.name = name;
	}

	public ResultTree(ResultTree parent, String name, String content) {
		this(name, content);
		this.parent = parent;
		if (parent.children == null) {
			parent.children = new LinkedHashMap<>();
		}
		parent.children.put(name, this);
	}
	
	/**
	 * Adding a cost child adds its cost to each ancestor: root.add("x", 5) sets root to 5, and
	 * then a = root.add("a") followed by a.add("b", 2) sets a to 2 and root to 7.
	 */
	public ResultTree add(String name, double cost) {
		if (this.children != null && this.children.containsKey(name))
			return this.children.get(name);
		ResultTree child = new ResultTree(this, name, cost);
		pushUp(cost);
		return child;
	}
	
	public ResultTree add(String name, String content) {
		if (this.children != null && this.children.containsKey(name))
			return this.children.get(name);
		return new ResultTree(this, name, content);
	}

	public ResultTree add(Map<String, Double> map) {
		for (Map.Entry<String, Double> e : map.entrySet()) {
			add(e.getKey(), e.getValue().doubleValue());
		}
		return this;
	}
	
	/**
	 * Adopts an existing subtree and resets its parent. If a child of that name already exists,
	 * the existing child is returned and the given tree is not attached.
	 */
	public ResultTree add(ResultTree tree) {
		if (this.children != null && this.children.containsKey(tree.name))
			return this.children.get(tree.name);
		if (this.children == null) {
			this.children = new HashMap<>();
		}
		this.children.put(tree.name, tree);
		tree.parent = this;
		if (tree.cost != null)
			this.pushUp(tree.cost);
		return tree;
	}

	public ResultTree add(String name) {
		if (this.children != null && this.children.containsKey(name))
			return this.children.get(name);
		return new ResultTree(this, name);
	}
	
	/**
	 * A node without a cost starts from zero, so the first push gives it exactly the pushed
	 * amount.
	 */
	private void pushUp(double cost) {
		if (this.cost == null) {
			this.cost = 0d;
		}
		this.cost = this.cost + cost;
		if (parent != null)
			parent.pushUp(cost);
	}
	
	/**
	 * Each inner node's cost is replaced by the sum of its children's results, overwriting totals
	 * built by pushUp.
	 */
	public double eval() {
		if (children == null)
			return cost;
		else {
			cost = 0d;
			for (ResultTree rt : children.values()) {
				cost += rt.eval();
			}
			return cost;
		}
	}

	private StringBuilder dfsToString(int tabs) {
		StringBuilder res = new StringBuilder("");
		for (int i = 0; i < tabs; i++) {
			res.append("    ");
		}
		if (cost != null) {
			res.append(name + ": " + cost + "\n");
		} else if (content != null) {
			res.append(name + ": " + content + "\n");
		} else {
			res.append(name + "-\n");
		}
		if (children == null)
			return res;
		for (ResultTree t : children.values()) {
			res.append(t.dfsToString(tabs + 1));
		}
		return res;
	}
	
	public String toString() {
		return dfsToString(0).toString();
	}
	
	public String tabToString(int tabs) {
		return dfsToString(tabs).toString();
	}
	
	/**
	 * A leaf's text is its cost truncated to two places, or its content, or "-". Its total_cost
	 * attribute repeats that text, with "0" in place of "-". An inner node's total_cost is its own
	 * getCost, truncated.
	 */
	public Element toXML() {
		Element root = new Element(name);
		if (this.children == null || this.children.size() == 0) {
			if (cost != null) {
				root.setText(round(cost, 2).toString());
			} else if (content != null) {
				root.setText(content);
			} else {
				root.setText("-");
			}
			root.setAttribute("total_cost", root.getText().equals("-") ? "0" : root.getText());
			return root;
		}
		
		for (ResultTree rt : this.children.values()) {
			root.addContent(rt.toXML());
		}
		root.setAttribute(new Attribute("total_cost", round(this.getCost(), 2).toString()));
		return root;
	}

	/**
	 * Moves each child of the given tree under this node through add, so same-named children are
	 * skipped and new costs are pushed up.
	 */
	public ResultTree merge(ResultTree tree) {
		for (ResultTree t : tree.children.values()) {
			this.add(t);
		}
		return this;
	}
	
	public Double getCost() {
		if (cost == null)
			return 0d;
		return cost;
	}
	
	// truncates (not rounds) to n decimal places
	private Double round(double d, int n) {
		// Truncates toward zero: 12.3456 becomes 1234.56, then 1234, then 12.34, and -1.239
		// becomes -1.23.
		double pow = Math.pow(10, n);
		double ans = d * pow; 
		ans = (long) ans;
		ans = ans / pow;
		return ans;
	}
	
	/**
	 * Builds a root with three cost leaves and prints it as indented text and as XML; the root's
	 * total is 6.
	 */
	public static void main(String[] args) {
		Map<String, Double> map = new HashMap<>();
		map.put("a",  1d);
		map.put("b",  2d);
		map.put("c",  3d);
		ResultTree rt = new ResultTree("root");
		rt.add(map);
		System.out.println(rt);
		XMLOutputter out = new XMLOutputter(org.jdom.output.Format.getPrettyFormat());
		System.out.println(out.outputString(new Document(rt.toXML())));
	}
	
}
