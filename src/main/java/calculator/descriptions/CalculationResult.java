/*
 * Collects the results of a product cost calculation in public fields, then builds a JDOM element
 * tree from them once and derives the total price and total print time while doing so.
 * getXmlFormat, getTotal and both text reports call init on first use. The reports read their
 * values back from that tree rather than from the fields, and they walk the cost trees recursively
 * through deepPrint. All fields, including every PartResult, must be filled before the first of
 * these calls, because later changes to the fields do not reach the cached tree or the total.
 */
package calculator.descriptions;

import calculator.equipment.PrintingMachine;

import exceptions.CalculatorException;

import java.util.List;

import org.jdom.Attribute;
import org.jdom.Element;

/**Структура данных, в которой хранятся все данные по расчёту стоимости продукта.
 * Можно вывести весь отчёт с помощью {@link #prettyPrintRus()} или
 * {@link #prettyPrintEng()}. Получить xml документ - {@link #getXmlFormat()}.
 * Можно получить полную стоимость с помощью {@link #getTotal()}.*/
public class CalculationResult {
	/**
	 * One indentation level of four spaces; deepPrint adds it once per depth, and the reports add
	 * it before each part line.
	 */
	public static final String TAB = "    ";
	/**Название продукта*/
	public String productName;
	/**Русское название продукта.*/
	public String productName_ru;
	/**Тираж.*/
	public int circulation;
	/**Результаты обработки и расчёта по каждой детали.*/
	public List<PartResult> parts;
	/**Дерево операций всего продукта*/
	public ResultTree operations;
	/**Дерево материалов всего продукта.*/
	public ResultTree materials;
	/**Множители к цене.*/
	public List<Factor> factors;
	/**Общая полная стоимость*/
	public Double totalPrice;
	/**Стоимость печати.*/
	public double printingCost;
	
	/**
	 * Built by init and kept; every report and getXmlFormat reads from this same element.
	 */
	private Element root;
	public PrintingMachine machine;
	/**
	 * Per-part data that init copies into a child of "parts". partName becomes an XML element name
	 * and is also used to look that element up again.
	 */
	public static class PartResult{
		public String partName;
		public PrintingMachine machine;
		public double printingCost;
		public ResultTree operations;
		public ResultTree materials;
		public int paperCount;
		public Pair<Integer, Format> worksheetCutting;
		public Pair<Orientation, int[]> optimalLayout;
		public PrintingMaterial printingMaterial;
		public double workingTime;
		public double sheetsOnProduct;
		public String itselfPrintingInfo;
		public long worksheetRuns;
		/**Возвращает полную стоимость данной детали.
		 * Сумма стоимостей всех работ, всех материалов и печати.*/
		public double calculate(){
			// init does not call this: it adds each part's operations and materials itself and
			// adds only the product-level printingCost.
			return operations.getCost() + materials.getCost() + printingCost;
		}
	}
	/**Формат разворота, формат разворота двойника и формат продукта.*/
	public Format spreadFormat, spreadFormat_d, format;
	/**Является ли продукт двойником.*/
	public boolean isDouble;
	/**Общее время печати.*/
	public double totalTime = 0;
	/**Общий вес тиража в килограммах.*/
	public double weight;
	/**
	 * @return xml элемент, описывающий расчёт стоимости и тираж данного продукта.
	 * */
	public Element getXmlFormat(){
		// Builds the tree on the first call; later calls return the same element.
		if(root == null){
			init();
		}
		
		return root;
	}
	/**
	 * Если есть словарь - перевести на русский, иначе оставить слово.
	 */
	String rus(String word){
		// A CalculatorException or NullPointerException from the lookup leaves the word as given,
		// so untranslated names still print.
		try{
			return Dictionary.toRu(word);
		}
		catch(CalculatorException | NullPointerException e){
			return word;
		}
	}
	/**Сделать красивый вывод.<br>
	 * Отчёт на русском языке*/
	public String prettyPrintRus(){		
		// init sets both totalPrice and root, so after this check root can be read.
		if(totalPrice == null)
			init();
		StringBuilder res = new StringBuilder();
		res.append("Продукт: " + root.getAttributeValue("name_ru") + "\n");
		res.append("Формат: " + root.getChildText("format") + "\n");
		res.append("Формат разворота: " + root.getChildText("spread_format") + "\n");
		if(isDouble){
			// double_format holds String.valueOf(isDouble), so the text passed to rus is "true"
			// here.
			res.append("Двойник: " + rus(root.getChildText("double_format")) + "\n");
			res.append("Формат разворота (двойник): " + root.getChildText("spread_format_d") + "\n");
		}
		res.append("Вес тиража: " + root.getChildText("weight") + " кг.\n");
		res.append("Тираж: " + root.getChildText("circulation") + "\n");
		
		res.append(deepPrint(root.getChild("operations"), 0, "rus"));
		res.append(deepPrint(root.getChild("materials"), 0, "rus"));
		// The children of "parts" are the per-part elements in the order init added them; JDOM
		// returns a raw List, hence the cast.
		for(Element part: (List<Element>) root.getChild("parts").getChildren()){
			res.append(rus(part.getName()) + "\n");
			res.append(TAB + "Печатная машина: " + part.getChildText("machine") + "\n");
				res.append(deepPrint(part.getChild("operations"), 1, "rus"));
				res.append(deepPrint(part.getChild("materials"), 1, "rus"));
				res.append(TAB + "Количество листов на продукт: " +
				part.getChildText("sheets_on_product") + "\n");
				// init always writes itself_printing, empty when there is no info, so an empty
				// value selects the "NO" line.
				String itself = part.getChildText("itself_printing");
				if(itself != null && !itself.equals(""))
					res.append(TAB + "Печать сама на себя: ДА. " + itself + "\n");
				else
					res.append(TAB + "Печать сама на себя: НЕТ.\n");
				res.append(TAB + "Бумага: " + part.getChildText("paper") + "\n");
				res.append(TAB + "Количество листов бумаги: " +
						part.getChildText("paper_count") + "\n");
				res.append(TAB + "Обрезной формат бумаги: " +
						part.getChildText("cutting_sheet_format") + "\n");
						if(isDouble)
							res.append(TAB + "Оптимальная раскладка: " +
									part.getChildText("optimal_layout") + " разворотов (двойников) на лист\n");
						else
							res.append(TAB + "Оптимальная раскладка: " +
									part.getChildText("optimal_layout") + " разворотов на лист\n");
				res.append(TAB + "Ориентация продукта при раскладке: " +
						rus(part.getChildText("orientation")) + "\n");
				res.append(TAB + "Количество прогонов печатной машины: " +
						part.getChildText("worksheet_runs") + "\n");
				res.append(TAB + "Время печати: " + part.getChildText("print_time") + "\n");
		}
		// Holds Math.ceil of printingCost as a double, e.g. 12.3 prints as "13.0".
		res.append("Стоимость печати: " + root.getChild("printing").getText() + "\n");
		// TOTAL is the rounded-up total, e.g. 104.2 prints as "105.0".
		res.append("ИТОГО: " + root.getAttributeValue("TOTAL"));
		
				
		return res.toString();
	}
	
	/**Сделать красивый вывод.<br>
	 * Отчёт на английском языке*/
	public String prettyPrintEng(){
		if(totalPrice == null)
			init();
		StringBuilder res = new StringBuilder();
		res.append("Product: " + root.getAttributeValue("name") + "\n");
		res.append("Format: " + root.getChildText("format") + "\n");
		res.append("Weight: " + root.getChildText("weight") + "\n");
		res.append("Spread format: " + root.getChildText("spread_format") + "\n");
		res.append("Circulation: " + root.getChildText("circulation") + "\n");
		
		res.append(deepPrint(root.getChild("operations"), 0, "eng"));
		res.append(deepPrint(root.getChild("materials"), 0, "eng"));
		for(Element part: (List<Element>) root.getChild("parts").getChildren()){
			res.append(part.getName() + "\n");
			res.append(TAB + "Printing machine: " + part.getChildText("machine") + "\n");
				res.append(deepPrint(part.getChild("operations"), 1, "eng"));
				res.append(deepPrint(part.getChild("materials"), 1, "eng"));
				res.append(TAB + "Sheets on product: " +
				part.getChildText("sheets_on_product") + "\n");
				String itself = part.getChildText("itself_printing");
				if(itself != null && !itself.equals(""))
					res.append(TAB + "Printing on itself: YES. " + itself + "\n");
				else
					res.append(TAB + "Printing on itself: NO.\n");
				res.append(TAB + "Paper: " + part.getChildText("paper") + "\n");
				res.append(TAB + "Paper count: " +
						part.getChildText("paper_count") + "\n");
				res.append(TAB + "Paper cutting count: " +
						part.getChildText("cutting_sheet_format") + "\n");
						res.append(TAB + "Optimal layout: " +
								part.getChildText("optimal_layout") + " spread on sheet\n");
				res.append(TAB + "Product orientation: " +
						part.getChildText("orientation") + "\n");
				res.append(TAB + "Worksheet runs: " +
						part.getChildText("worksheet_runs") + "\n");
				res.append(TAB + "Pringint time: " + part.getChildText("print_time") + "\n");
		}
		res.append("Printing cost: " + root.getChild("printing").getText() + "\n");
		res.append("TOTAL: " + root.getAttributeValue("TOTAL"));
		
				
		return res.toString();
	}
	
	/**
	 * An element with children prints its name and its total_cost attribute, then recurses one TAB
	 * deeper; a leaf prints its name and text. For example, operations with one leaf child
	 * cutting, at depth 0, gives "operations: X" followed by "    cutting: Y". With "en" or "eng"
	 * names print as they are; any other lang passes them through rus.
	 */
	private StringBuilder deepPrint(Element root, int tabs, String lang){//рекурсивный обход xml дерева, получается красивый текст,
		StringBuilder res = new StringBuilder();//поддерживает русский и английский язык.
		for(int i = 0; i < tabs; i++)
			res.append(TAB);
		if(lang.equalsIgnoreCase("en") || lang.equalsIgnoreCase("eng")){
			if(root.getChildren().size() != 0){
				res.append(root.getName() + ": " + root.getAttributeValue("total_cost") + "\n");
				for(Element c: (List<Element>) root.getChildren())				
					res.append(deepPrint(c, tabs+1, lang));
			}
			else
				res.append(root.getName() + ": " + root.getText() + "\n");
		}
		else{
			if(root.getChildren().size() != 0){
				res.append(rus(root.getName()) + ": " + root.getAttributeValue("total_cost") + "\n");
				for(Element c: (List<Element>) root.getChildren())				
					res.append(deepPrint(c, tabs+1, lang));
			}
			else
				res.append(rus(root.getName()) + ": " + root.getText() + "\n");
		}
		return res;
	}
	
	/**Возвращает полную стоимость всех запчастей.*/
	public double getTotal(){
		// Returns the unrounded sum, while the TOTAL attribute holds its ceiling.
		if(totalPrice == null)
			init();
		return totalPrice;
	}
	
	/**
	 * Appends in order: the product trees, then the scalar children, then one element per part,
	 * then printing and total_time. totalPrice accumulates the product operations and materials,
	 * each part's operations and materials, and finally printingCost. totalTime is added to, not
	 * reset, so it starts from the field's current value.
	 */
	private void init(){
		root = new Element("product");
		root.setAttribute(new Attribute("name", productName));//XML
		root.setAttribute(new Attribute("name_ru", productName_ru));//XML
		

		root.addContent(operations.toXML());//xml
		root.addContent(materials.toXML());//xml
		
		addChild(root, "spread_format",(spreadFormat));//xml
		addChild(root, "spread_format_d", spreadFormat_d);
		addChild(root, "format",(format));//xml
		addChild(root, "double_format",(isDouble));//xml
		addChild(root, "circulation", circulation);//xml
		addChild(root, "weight", round(weight, 2));
		
		root.addContent(new Element("parts"));//xml

		//корень и уровень материалов/операций совпадают
		totalPrice = operations.getCost() + materials.getCost();
		
		for(PartResult partResult : parts){					
			// The element is added and then fetched again by name; getChild returns the first
			// child with that name.
			root.getChild("parts").addContent(new Element(partResult.partName));//xml с информацией 
																			//о каждой запчасти в отдельности.
		    Element partElement = root.getChild("parts").getChild(partResult.partName);
		    partElement.addContent(partResult.operations.toXML());//xml
		    partElement.addContent(partResult.materials.toXML());//xml
			
			addChild(partElement, "machine", partResult.machine.title);
			addChild(partElement, "print_time", round(partResult.workingTime,3));//xml
			// Raw working times are summed, and the sum is truncated only once, at the end of
			// init.
			totalTime += partResult.workingTime;
			addChild(partElement, "paper_count", partResult.paperCount);
			// Builds text such as "640x450 (x4)" from the Format in second and the count in first.
			addChild(partElement, "cutting_sheet_format", partResult.worksheetCutting.second +
					" (x"+ partResult.worksheetCutting.first +")");
			// Spreads per sheet is the product of the two layout counts, e.g. {3, 2} gives 6.
			addChild(partElement, "optimal_layout",
					partResult.optimalLayout.second[0] *
					partResult.optimalLayout.second[1]);
			addChild(partElement, "orientation", partResult.optimalLayout.first);
			addChild(partElement, "paper", partResult.printingMaterial.cost1000 + ", " + partResult.printingMaterial.title);
			addChild(partElement, "sheets_on_product", round(partResult.sheetsOnProduct, 3));
			addChild(partElement, "worksheet_runs", partResult.worksheetRuns);	
			// Writes an empty itself_printing rather than leaving it out, so the reports always
			// find the element.
			if(partResult.itselfPrintingInfo != null && !partResult.itselfPrintingInfo.equals(""))
				addChild(partElement, "itself_printing", partResult.itselfPrintingInfo);	
			else	
				addChild(partElement, "itself_printing", "");	
			
			totalPrice += partResult.operations.getCost() + partResult.materials.getCost();//сумма всех работ и материалов 
																				//по всем частям.
		}
		// Rounds printingCost up for the XML only; the unrounded value is added to totalPrice
		// below.
		addChild(root, "printing", Math.ceil(printingCost));//xml
		totalTime = round(totalTime, 3);
		addChild(root, "total_time", totalTime);
		totalPrice += printingCost;
		
		// The attribute is rounded up, but the totalPrice field keeps the exact sum.
		setAttribute(root, "TOTAL", Math.ceil(totalPrice));
	}
	
	/**
	 * Adds the child and then sets the text of the first child with that name, so childName must
	 * not already exist under parent.
	 */
	private void addChild(Element parent, String childName, Object text){
		parent.addContent(new Element(childName));//добавляет xml элемент к родителю
		parent.getChild(childName).setText(String.valueOf(text));
	}
	
	private void setAttribute(Element element, String attribute, Object value){
		element.setAttribute(new Attribute(attribute, String.valueOf(value)));//добавляет атрибут xml элементу.
	}
	
	/**Отбрасывает всё после n-го знака после запятой (без округления вверх).*/
	public static double round(double d, int n){
		// Casting to long drops the fraction toward zero: round(2.789, 2) gives 278.9, then 278,
		// then 2.78; round(-1.239, 2) gives -1.23.
		double pow = Math.pow(10.0, n);
		double ans = d * pow;
		ans = (long) ans;
		ans /= pow;
		return ans;
	}
}
