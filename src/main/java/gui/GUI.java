/*
 * Builds a Swing window where a print order is entered, turns the inputs into an XML order with
 * JDOM, and passes it with the data files under customs/ to Calculator.calculate, showing the
 * rounded total and an optional detail report. The constructor loads materials and products, lays
 * out every widget with absolute bounds and wires listeners. Choosing a product runs
 * updateContent, which refills the combo models and enables the options that product allows.
 * Material, chromaticity and machine choices call updDensities, which asks getDensities for the
 * densities that fit. The calculate button runs buildOrder, which uses setOperations, buildPart
 * and getChromElement, then setEquipmentFile, then the calculator. All of these read the widget
 * fields directly, and the static detailArea must be created by getDetailFrame before
 * setDetailReport is used.
 */
package gui;

import calculator.Calculator;
import calculator.Settings;
import calculator.descriptions.CalculationResult;
import calculator.descriptions.Format;
import calculator.descriptions.Operation;
import calculator.descriptions.PrintingMaterial;
import calculator.descriptions.Product;
import calculator.equipment.PrintingMachine;

import exceptions.CalculatorException;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * Main order window. Every input widget is a field, and the builder methods read those fields
 * instead of taking the values as parameters, so each widget must be constructed before any
 * listener or builder that touches it can run.
 */
public class GUI extends JFrame {

    boolean isCover = false;
    private JTextField circulation;

    private JTextField pagesBlock;
    private JTextField pagesCover;

    private JComboBox<String> materialBlock;

    private JLabel lblCirculation;

    private JPanel coverPanel;

    private JPanel operationCoverPanel;

    private JCheckBox isCoverSeparated;
    private JComboBox<String> typeMatBlock;
    private JComboBox<String> densityBlock;
    /**
     * Loaded once in the constructor from customs/materials.xml. getDensities filters this list on
     * every density refresh.
     */
    List<PrintingMaterial> materials;
    private JComboBox<String> varBlock;
    private JComboBox<String> lamBlock;
    private JCheckBox isFolding;
    private JCheckBox isBinding;
    private JComboBox product;

    private JComboBox typeMatCover;
    private JComboBox materialCover;
    private JComboBox densityCover;

    private JComboBox varCover;
    private JCheckBox isImpression;
    private JCheckBox isStamping;
    private JComboBox lamCover;


    private JCheckBox isVdBlockSelected;
    private JCheckBox isUfBlockSelected;
    private JCheckBox isVdCoverSelected;
    private JCheckBox isUfCoverSelected;

    private JButton calculate;
    private JComboBox format;
    
    /**
     * Loaded once from products.json. Product.find resolves the names shown in the product combo
     * box against this list.
     */
    private List<Product> productList;
    /**
     * Static so that the static helpers can reach it. getDetailFrame assigns it, and
     * setDetailReport writes to it, so setDetailReport needs getDetailFrame to have run first.
     */
    static JTextArea detailArea;
    
    /**
     * All paths are relative to the working directory. customs/ holds the input data files and
     * also receives the generated equipment_custom.xml.
     */
    public final String customsPath = "customs/";
    public final String productFileName = customsPath + "products.json";
    public final String input = "input/";
    /**
     * The calculate handler rewrites this file on every click, and Calculator reads it back from
     * disk.
     */
    public final String orderFileName = input + "productOrder.xml";
    private JComboBox<String> chromBlockFront;
    private JLabel totalCost;

    private Settings settings = new Settings();
    /**
     * Stays null until the first successful calculation. A failed calculation does not assign it,
     * so the previous result remains, and the detail button checks for null.
     */
    private CalculationResult calcResult;

    /**
     * buildPart splits each entry on a space. "нет" is a single word and produces no element.
     * Every other entry gives a side word then a type word: "одностор. мат." becomes side one and
     * type matte.
     */
    private String[] lamContent = new String[]{"нет", "двустор. глянц.", "одностор. глянц."
            , "двустор. мат.", "одностор. мат."};

    /**
     * Same layout as lamContent. The UF branch in buildPart maps any second word other than
     * "глянц." or "glossy" to matte.
     */
    private String[] ufContent = new String[]{"нет", "двустор. глянц.", "одностор. глянц."
            , "двустор. мат.", "одностор. мат."};

    /**
     * Adds the offset entries to the shared layout. In buildPart, "двустор. офсет." becomes side
     * two and type offset.
     */
    private String[] varnishContent = new String[]{"нет", "двустор. глянц.", "одностор. глянц."
            , "двустор. мат.", "одностор. мат.",
        "одностор. офсет.", "двустор. офсет."};

    /**
     * Russian material names as shown to the user. updDensities and buildPart translate them
     * through their englishNames maps before they go into the order or the material filter.
     */
    String[] materialTypes = {"бумага", "офсет", "картон", "самоклейка"};
    /**
     * getChromElement turns each entry into an ink count for one side of the sheet and counts the
     * Pantone inks it contains.
     */
    String[] chrom = {"CMYK", "K", "P", "2P", "0", "CMYK+P"};

    /**
     * Launch the application.
     */
    public static void main(String[] args) {
        // The frame is built and shown on the event dispatch thread. If the constructor throws,
        // for example because a data file fails to load, only the stack trace is printed and no
        // window appears.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                try {
                    GUI frame = new GUI();
                    // A null argument centres the window on the screen.
                    frame.setLocationRelativeTo(null);
                    frame.setVisible(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    void updCoverVisibility(boolean isVisible) {
        setCoverPanelsVisible(false);
        isCoverSeparated.setSelected(false);
        isCoverSeparated.setVisible(isVisible);
    }

    void setCoverPanelsVisible(boolean isVisible) {
        this.operationCoverPanel.setVisible(isVisible);
        this.coverPanel.setVisible(isVisible);
    }

    /**
     * Translates the Russian material name to its English type and fills cb with the densities
     * getDensities allows. Replacing the model with DefaultComboBoxModel selects its first item,
     * so the selection resets to the smallest density, because getDensities returns them in
     * ascending order. front and back are passed through so that printing with one blank side can
     * accept one-sided materials.
     */
    void updDensities(String paperType, JComboBox cb, JComboBox typeMat
            , JComboBox front, JComboBox back) {
        // The map is rebuilt on every call. English keys map to themselves, so an already
        // translated name also resolves.
        Map<String, String> englishNames = new HashMap<String, String>() {{
            put("бумага", "paper");
            put("самоклейка", "self_adhesive");
            put("офсет", "offset");
            put("картон", "carton");
            put("paper", "paper");
            put("offet", "offset");
            put("carton", "carton");
        }};
        String[] densities = getDensities(englishNames.get(paperType), materials, front, back);
        cb.setModel(new DefaultComboBoxModel<>(densities));
        // Only paper enables the surface combo box, and buildPart writes a surface element only
        // while that combo box is enabled.
        if (paperType.equals("бумага")) {
            typeMat.setEnabled(true);
        }
        else {
            typeMat.setEnabled(false);
        }
    }

    /**
     * Checks only that both fields parse as integers, then returns the text exactly as typed
     * joined by "x", so "30" and "40" become "30x40".
     */
    String formatValidate(JTextField h, JTextField w) throws CalculatorException {
        try {
            Integer.parseInt(h.getText());
            Integer.parseInt(w.getText());
            return h.getText() + "x" + w.getText();
        } catch (NumberFormatException e) {
            throw new CalculatorException("Неверный формат клише. Введите положительные значения в поля.");
        }
    }
    /**
     * Appends one element per product operation under the "operations" child of part. That child
     * must already exist, because getChild returns null when it is missing. A felling operation
     * takes its attributes from the stamp fields rather than from o.parameters.
     */
    void setOperations(Operation[] operations, Element part) throws CalculatorException {
        for (Operation o : operations) {
            part.getChild("operations").addContent(new Element(o.name));
            // getChild returns the first child with this name, so it picks the element just added
            // only while the names under operations are unique.
            Element xmlOperation = part.getChild("operations").getChild(o.name);
            // Every operation except felling copies its parameters map verbatim as attributes.
            if (!o.name.equalsIgnoreCase("felling")) {
                for (Map.Entry<String, String> entry : o.parameters.entrySet()) {
                    xmlOperation.setAttribute(entry.getKey(), entry.getValue());
                }
            } else if (isCustomStamp.isEnabled() && isCustomStamp.isSelected()) {
                xmlOperation.setAttribute("custom", "true");
                Integer h, w, prodCount;
                try {
                    h = Integer.parseInt(fstampHeight.getText());
                    w = Integer.parseInt(fstampWidth.getText());
                    prodCount = Integer.parseInt(productOnStamp.getText());
                } catch (NumberFormatException e) {
                    throw new CalculatorException("Введите положительные целые числа в поля для штампа.");
                }
                xmlOperation.setAttribute("height", h.toString());
                xmlOperation.setAttribute("width", w.toString());
                xmlOperation.setAttribute("count", prodCount.toString());
                // An own stamp price is parsed as a Double and written back through
                // Double.toString, so "1500" becomes "1500.0". Without an own price, an empty cost
                // attribute is written.
                if (isStampCost.isEnabled() && isStampCost.isSelected()) {
                    Double cost;
                    try {
                        cost = Double.parseDouble(stampCost.getText());
                    } catch (NumberFormatException e) {
                        throw new CalculatorException("Введите стоимость штампа (дробная часть отделяется точкой).");
                    }
                    xmlOperation.setAttribute("cost", cost.toString());
                }
                else {
                    xmlOperation.setAttribute("cost", "");
                }
            } else {
                // A felling with no custom stamp carries only custom=false.
                xmlOperation.setAttribute("custom", "false");
            }
        }
    }

    /**
     * Produces the order as a pretty-printed XML string: a product element with its name,
     * circulation, format, operations and parts, where the parts are a block and, if requested, a
     * cover. Invalid input ends the build with an exception whose message the calculate handler
     * shows in a dialog.
     */
    String buildOrder() throws Exception {
        Product p = Product.find(product.getSelectedItem().toString().toLowerCase(), productList);
        Element productXml = new Element("product");
        productXml.setAttribute("name", p.name);
        productXml.addContent(new Element("circulation"));
        // An empty field fails the test and goes to the else branch. Text such as "abc" throws
        // NumberFormatException from parseInt, which reaches the calculate handler. "0" or "-5"
        // parse but fail the greater-than-zero test, so the plain Exception in the else branch is
        // thrown.
        if (!circulation.getText().equals("") && Integer.parseInt(circulation.getText()) > 0) {
            productXml.getChild("circulation").setText(circulation.getText());
            productXml.addContent(new Element("format"));

            // The format comes from one of three sources, in this order: the custom height and
            // width fields when ticked; the product's stamps map keyed by the selected format for
            // packages; otherwise a Format parsed from the selected text.
            Format f = null;
            if (isCustomFormat.isSelected()) {
                try {
                    int h = Integer.parseInt(cfHeight.getText());
                    int w = Integer.parseInt(cfWidth.getText());
                    f = new Format(h, w);
                } catch (NumberFormatException e) {
                    throw new CalculatorException("Введите положительные числа в поля пользовательского формата.");
                }
            } else if (p.isPackage()) {
                // Returns null when the package has no stamp for the selected format, which leads
                // to the CalculatorException below.
                f = p.stamps.get(format.getSelectedItem());
            } else {
                f = new Format(format.getSelectedItem().toString());
            }
            if (f != null) {
                productXml.getChild("format").setText(f.toString());
            }
            else {
                throw new CalculatorException("Введите фомат продукта.");
            }
            productXml.addContent(new Element("operations"));
            // The product's common operations are added first, so the checkbox operations that
            // follow are appended after them in document order.
            setOperations(p.commonOperations, productXml);
            // Impression is written only when the checkbox is both enabled and ticked. Its size
            // goes through formatValidate, and its count must parse as an integer.
            if (isImpression.isEnabled() && isImpression.isSelected()) {
                productXml.getChild("operations").addContent(new Element("impression"));
                String imprFormat = formatValidate(impHeight, impWidth);
                productXml.getChild("operations").getChild("impression").setAttribute("format", imprFormat);
                try {
                    // The parse only validates the field. The attribute keeps the raw text.
                    Integer.parseInt(imprTimes.getText());
                    productXml.getChild("operations").getChild("impression")
                            .setAttribute("times", imprTimes.getText());
                } catch (NumberFormatException e) {
                    throw new CalculatorException("Enter a positive number of times for impression.");
                }
            }
            if (isStamping.isEnabled() && isStamping.isSelected()) {
                productXml.getChild("operations").addContent(new Element("stamping"));
                String imprFormat = formatValidate(stampHeight, stampWidth);
                productXml.getChild("operations").getChild("stamping").setAttribute("format", imprFormat);
                try {
                    Integer.parseInt(stampTimes.getText());
                    productXml.getChild("operations").getChild("stamping")
                            .setAttribute("times", stampTimes.getText());
                } catch (NumberFormatException e) {
                    throw new CalculatorException("Enter a positive number of times for stamping.");
                }
            }
            if (isPacking.isSelected()) {
                productXml.getChild("operations").addContent(new Element("packing"));
            }
            // The null check stops a second binding element when the product's common operations
            // already contain one. A binding added here takes its type from the product and always
            // gets side=long.
            if (isBinding.isEnabled() && isBinding.isSelected() && productXml.getChild("operations").getChild("binding") == null) {
                productXml.getChild("operations").addContent(new Element("binding"));
                Element binding = productXml.getChild("operations").getChild("binding");
                binding.setAttribute("type", p.bindingType);
                binding.setAttribute("side", "long");
            }
            productXml.addContent(new Element("parts"));
            productXml.getChild("parts").addContent(new Element("block"));
            Element block = productXml.getChild("parts").getChild("block");
            // The block is always built. The cover is built with the same method, using the cover
            // widgets, and only when the separate-cover box is enabled and ticked.
            buildPart(p, block, chromBlockFront, chromBlockBack, pagesBlock, densityBlock
                    , materialBlock, typeMatBlock, varBlock, isVdBlockSelected, lamBlock
                    , ufVarBlock, isUfBlockSelected);
            if (isCoverSeparated.isEnabled() && isCoverSeparated.isSelected()) {
                productXml.getChild("parts").addContent(new Element("cover"));
                Element cover = productXml.getChild("parts").getChild("cover");
                buildPart(p, cover, chromCoverFront, chromCoverBack, pagesCover, densityCover
                        , materialCover, typeMatCover, varCover, isVdCoverSelected, lamCover
                        , ufVarCover, isUfCoverSelected);
            }

            // Fully qualified because calculator.descriptions.Format is imported under the same
            // simple name.
            XMLOutputter out = new XMLOutputter(org.jdom.output.Format.getPrettyFormat());
            return out.outputString(new Document(productXml));
        } else {
            throw new Exception("тираж должен быть натуральным числом.");
        }
    }

    /**
     * Builds a chromacity element such as "4x0" from the front and back choices and adds a pantone
     * attribute. For example, "CMYK+P" on the front and "2P" on the back give "5x2" with 3 Pantone
     * inks in the selection. The pantone field must then hold a value from 1 to 3, and that value
     * becomes the attribute. With no Pantone option chosen, the attribute is 0 whatever the field
     * says.
     */
    private Element getChromElement(JComboBox front, JComboBox back) throws CalculatorException {
        // 0 - нет печати
        Element e = new Element("chromacity");
        int pantoneCount = 0;
        String chr = "";
        // The cases cover every entry of chrom. An item outside that list would add nothing,
        // leaving only the "x" for this side.
        switch ((String) front.getSelectedItem()) {
            case "CMYK":
                chr += "4";
                break;
            case "0":
                chr += "0";
                break;
            case "K":
                chr += "1";
                break;
            case "P":
                chr += "1";
                pantoneCount += 1;
                break;
            case "2P":
                chr += "2";
                pantoneCount += 2;
                break;
            case "CMYK+P":
                chr += "5";
                pantoneCount += 1;
                break;
        }

        chr += "x";

        switch ((String) back.getSelectedItem()) {
            case "CMYK":
                chr += "4";
                break;
            case "0":
                chr += "0";
                break;
            case "K":
                chr += "1";
                break;
            case "P":
                chr += "1";
                pantoneCount += 1;
                break;
            case "2P":
                chr += "2";
                pantoneCount += 2;
                break;
            case "CMYK+P":
                chr += "5";
                pantoneCount += 1;
                break;
        }

        // pantoneField is shared by the block and the cover, so both parts are checked against the
        // same entered count, each against its own total. A non-numeric entry throws
        // NumberFormatException out of this method.
        if (pantoneCount > 0) {
            int enteredPantoneCount = pantoneField.getText().isEmpty() ? 0 : Integer.parseInt(pantoneField.getText());
            if (enteredPantoneCount < 1) {
                throw new CalculatorException("Введите количество используемых пантонных красок.");
            }
            if (enteredPantoneCount > pantoneCount) {
                throw new CalculatorException("Введенное количество пантонных красок больше, чем в выбранной цветности.");
            }
            else {
                pantoneCount = enteredPantoneCount;
            }
        }
        e.setText(chr);
        e.setAttribute("pantone", String.valueOf(pantoneCount));
        return e;
    }

    /**
     * Fills one part element (block or cover) with chromacity, pages, density, material type and
     * surface, and operations. The operations are the product's blockOperations, creasing,
     * folding, water-based (VD) and UF varnishing, and lamination. The same product
     * blockOperations are applied to whichever part is passed in.
     */
    private void buildPart(Product p, Element part, JComboBox chromFront, JComboBox chromBack, JTextField pages, JComboBox density
            , JComboBox material, JComboBox typeMat
            , JComboBox var, JCheckBox isSelVdVar, JComboBox lam,
                           JComboBox ufVar, JCheckBox isSelUfVar) throws Exception {

        // Extends the material map with the two surface names, so the same lookup serves the
        // material type and the surface.
        Map<String, String> englishNames = new HashMap<String, String>() {{
            put("бумага", "paper");
            put("офсет", "offset");
            put("самоклейка", "self_adhesive");
            put("картон", "carton");
            put("paper", "paper");
            put("offet", "offset");
            put("carton", "carton");
            put("глянец", "glossy");
            put("мат", "matte");
        }};
        // Chromacity is added before the pages check, so a Pantone error is reported before a
        // pages error.
        part.addContent(getChromElement(chromFront, chromBack));
        // The same rule as for circulation applies: empty text or a value of zero or less reaches
        // the plain Exception in the else branch, and non-numeric text throws
        // NumberFormatException.
        if (!pages.getText().equals("") && Integer.parseInt(pages.getText()) > 0) {
            part.addContent(new Element("pages"));
            part.getChild("pages").setText(pages.getText());
            part.addContent(new Element("density"));
            part.getChild("density").setText((String) density.getSelectedItem());
            part.addContent(new Element("materials"));
            part.getChild("materials").addContent(new Element("type"));
            part.getChild("materials").getChild("type").setText(englishNames.get((String) material.getSelectedItem()));
            // The surface element is written only while the surface combo box is enabled, which
            // updDensities allows only for paper.
            if (typeMat.isEnabled()) {
                part.getChild("materials").addContent(new Element("surface"));
                part.getChild("materials").getChild("surface")
                        .setText(englishNames.get((String) typeMat.getSelectedItem()));
            }

            part.addContent(new Element("operations"));
            // The operations child was added just above, so setOperations can find it.
            setOperations(p.blockOperations, part);


            // Creasing and folding are single checkboxes for the whole order. When the cover is
            // built separately, they are written into both the block and the cover.
            if (isCreasing.isEnabled() && isCreasing.isSelected()) {
                part.getChild("operations").addContent(new Element("creasing"));
            }
            if (isFolding.isEnabled() && isFolding.isSelected()) {
                part.getChild("operations").addContent(new Element("folding"));
                try {
                    // The folding count comes from the product record. The catch turns a product
                    // that cannot be found, or a missing foldingCount, into a readable message.
                    part.getChild("operations").getChild("folding")
                            .setText(Product.find((String) product.getSelectedItem(), productList)
                                    .foldingCount.toString());
                } catch (NullPointerException e){
                    throw new Exception("Продукт " + product.getSelectedItem() + " не найден.");
                }
            }
            if (var.isEnabled()) {
                // Example: "двустор. глянц." splits into two words, so vd_varnishing gets side=two
                // and type=glossy. "нет" splits into a single word, so no element is written.
                String[] varnishWords = var.getSelectedItem().toString().trim().split(" ");
                if (varnishWords.length > 1) {
                    part.getChild("operations").addContent(new Element("vd_varnishing"));
                    // Only the first word "onesided" or "одностор." gives side one. Any other
                    // first word gives two.
                    if (varnishWords[0].equals("onesided") || varnishWords[0].equals("одностор.")) {
                        part.getChild("operations").getChild("vd_varnishing").setAttribute("side", "one");
                    } else {
                        part.getChild("operations").getChild("vd_varnishing").setAttribute("side", "two");
                    }
                    // "глянц." gives glossy and "офсет." gives offset. Any other second word falls
                    // through to matte, so "одностор. мат." gives side one and type matte.
                    if (varnishWords[1].equals("glossy") || varnishWords[1].equals("глянц.")) {
                        part.getChild("operations").getChild("vd_varnishing").setAttribute("type", "glossy");
                    } else if (varnishWords[1].equals("glossy") || varnishWords[1].equals("офсет.")) {
                        part.getChild("operations").getChild("vd_varnishing").setAttribute("type", "offset");
                    }
                    else {
                        part.getChild("operations").getChild("vd_varnishing").setAttribute("type", "matte");
                    }

                    // The selective flag is true only while its checkbox is enabled and ticked.
                    // The varnish combo box listener unticks it on every change and disables it
                    // when "нет" is chosen.
                    if (isSelVdVar.isEnabled() && isSelVdVar.isSelected()) {
                        part.getChild("operations").getChild("vd_varnishing").setAttribute("selected", "true");
                    } else {
                        part.getChild("operations").getChild("vd_varnishing").setAttribute("selected", "false");
                    }
                }
            }
            // UF varnishing has no offset type, so every second word other than glossy becomes
            // matte.
            if (ufVar.isEnabled()) {
                String[] varnishWords = ufVar.getSelectedItem().toString().trim().split(" ");
                if (varnishWords.length > 1) {
                    part.getChild("operations").addContent(new Element("uf_varnishing"));
                    if (varnishWords[0].equals("onesided") || varnishWords[0].equals("одностор.")) {
                        part.getChild("operations").getChild("uf_varnishing").setAttribute("side", "one");
                    } else {
                        part.getChild("operations").getChild("uf_varnishing").setAttribute("side", "two");
                    }
                    if (varnishWords[1].equals("glossy") || varnishWords[1].equals("глянц.")) {
                        part.getChild("operations").getChild("uf_varnishing").setAttribute("type", "glossy");
                    } else {
                        part.getChild("operations").getChild("uf_varnishing").setAttribute("type", "matte");
                    }

                    if (isSelUfVar.isEnabled() && isSelUfVar.isSelected()) {
                        part.getChild("operations").getChild("uf_varnishing").setAttribute("selected", "true");
                    } else {
                        part.getChild("operations").getChild("uf_varnishing").setAttribute("selected", "false");
                    }
                }
            }
            // Lamination follows the same side and type rules as UF varnishing but has no
            // selective attribute.
            if (lam.isEnabled()) {
                String[] laminationWords = lam.getSelectedItem().toString().trim().split(" ");
                if (laminationWords.length > 1) {
                    part.getChild("operations").addContent(new Element("lamination"));
                    if (laminationWords[0].equals("onesided") || laminationWords[0].equals("одностор.")) {
                        part.getChild("operations").getChild("lamination").setAttribute("side", "one");
                    } else {
                        part.getChild("operations").getChild("lamination").setAttribute("side", "two");
                    }
                    if (laminationWords[1].equals("glossy") || laminationWords[1].equals("глянц.")) {
                        part.getChild("operations").getChild("lamination").setAttribute("type", "glossy");
                    } else {
                        part.getChild("operations").getChild("lamination").setAttribute("type", "matte");
                    }
                }
            }
        } else {
            throw new Exception("количество страниц должно быть натуральным числом.");
        }
    }

    /**
     * Collects the materials that the ticked machines can use (digital, offset or both), keeps
     * those of the given type whose side value is at least the required sides, and returns their
     * distinct densities as ascending strings. For example, a one-sided 300 material is listed for
     * 4x0 but not for 4x4. With no machine ticked, the result is an empty array.
     */
    String[] getDensities(String type, List<PrintingMaterial> materials, JComboBox front, JComboBox back) {
        List<PrintingMaterial> usableMaterials = new ArrayList<>();
        if (isDig.isSelected()) {
            usableMaterials.addAll(PrintingMaterial.filter(materials, "machine_type:digital"));
        }
        if (isSm52.isSelected() || isSm74.isSelected()) {
            usableMaterials.addAll(PrintingMaterial.filter(materials, "machine_type:offset"));
        }
        // Two printable sides are required unless either side is "0", which lowers the requirement
        // to one.
        int side = 2;
        // During construction, the first density fill runs before chromBlockBack is assigned, so a
        // null combo box skips the side check and keeps the two-side requirement.
        if (front != null && back != null) {
            if (front.getSelectedItem().equals("0") || back.getSelectedItem().equals("0")) {
                side = 1;
            }
        }
        // A material usable by both digital and offset machines can be added twice above. The
        // TreeSet removes the duplicates and sorts the densities ascending.
        SortedSet<Integer> densities = new TreeSet<>();
        for (PrintingMaterial m : usableMaterials) {
            if (m.is(type) && m.side >= side) {
                densities.add(m.density);
            }
        }
        String[] ans = new String[densities.size()];
        int i = 0;
        for (int value : densities) {
            ans[i++] = String.valueOf(value);
        }

        return ans;
    }


    /**
     * Reads customs/<name>.xml, keeps the machines whose checkbox is ticked, and writes them to
     * customs/<name>_custom.xml for the calculator. When nothing is ticked, it throws before the
     * output file is touched.
     */
    void setEquipmentFile(String name) throws IOException, CalculatorException {
        List<PrintingMachine> machines = PrintingMachine.getMachineList(new File(customsPath + name + ".xml"));
        List<PrintingMachine> tickedMachines = new ArrayList<>();
        // The three checks are independent, so a machine is added once for each of the names it
        // matches.
        for (PrintingMachine m : machines) {
            if (m.is("sm52") && isSm52.isSelected()) {
                tickedMachines.add(m);
            }
            if (m.is("sm74") && isSm74.isSelected()) {
                tickedMachines.add(m);
            }
            if (m.is("6060") && isDig.isSelected()) {
                tickedMachines.add(m);
            }
        }
        if (tickedMachines.size() == 0) {
            throw new CalculatorException("не выбрана ни одна печатная машина.");
        }
        PrintWriter out = new PrintWriter(new File(customsPath + name + "_custom.xml"));
        out.print(PrintingMachine.list2xml(tickedMachines));
        out.close();
    }

    /**
     * Resets every product-dependent widget for the named product. It runs from the product
     * listener and once at the end of construction. An unknown name throws, and the product
     * listener only prints that exception.
     */
    void updateContent(String name) throws Exception {
        Product product = Product.find(name, productList);
        if (product != null) {
        String[] surfaces = {"глянец", "мат"};
        typeMatBlock.setModel(new DefaultComboBoxModel<>(surfaces));
        materialBlock.setModel(new DefaultComboBoxModel<>(materialTypes));
        // Each product carries its own list of formats. Replacing the model selects the first one,
        // and the package branch below reads that selection.
        format.setModel(new DefaultComboBoxModel<>(product.formats));

        varBlock.setEnabled(true);
        varBlock.setModel(new DefaultComboBoxModel<>(varnishContent));
        lamBlock.setEnabled(true);
        lamBlock.setModel(new DefaultComboBoxModel<>(lamContent));

        chromBlockFront.setModel(new DefaultComboBoxModel<>(chrom));
        chromBlockBack.setModel(new DefaultComboBoxModel<>(chrom));

        // Each option is enabled according to the product's flags and then unticked, so no choice
        // made for the previous product is carried over. Creasing is offered only for the product
        // named "booklet".
        isFolding.setEnabled(product.isFolded);
        isFolding.setSelected(false);
        isBinding.setEnabled(product.isBind);
        isBinding.setSelected(false);
        isCreasing.setEnabled(product.name.equalsIgnoreCase("booklet"));
        isCreasing.setSelected(false);
        isStamping.setEnabled(true);
        isStamping.setSelected(false);
        isImpression.setEnabled(true);
        isImpression.setSelected(false);

        // The stamp box is enabled only for products with felling.
        isCustomStamp.setEnabled(product.isFelling);
        isCustomStamp.setSelected(false);

        isCoverSeparated.setVisible(true);
        isCoverSeparated.setEnabled(product.isMultipage());
        isCoverSeparated.setSelected(false);

        // The cover lists are filled only for multipage products. For any other product they keep
        // their earlier contents, and the separate-cover box is disabled.
        if (product.isMultipage()) {
            typeMatCover.setModel(new DefaultComboBoxModel<>(surfaces));
            materialCover.setModel(new DefaultComboBoxModel<>(materialTypes));
            varCover.setEnabled(true);
            varCover.setModel(new DefaultComboBoxModel<>(varnishContent));
            lamCover.setEnabled(true);
            lamCover.setModel(new DefaultComboBoxModel<>(lamContent));

            chromCoverFront.setModel(new DefaultComboBoxModel<>(chrom));
            chromCoverBack.setModel(new DefaultComboBoxModel<>(chrom));
        }


        // materialBlock was just refilled, so its first item is the selected one. updDensities
        // below repeats this same enable check for the surface box.
        if ("бумага".equals(materialBlock.getItemAt(0))) {
            typeMatBlock.setEnabled(true);
        } else {
            typeMatBlock.setEnabled(false);
        }
        updDensities(materialBlock.getItemAt(0), densityBlock, typeMatBlock, chromBlockFront, chromBlockBack);
        pagesBlock.setEditable(true);
        // A single-page product fixes the page count to pagesOnSpread and locks the field.
        if (product.isSinglepage()){
            pagesBlock.setText(product.pagesOnSpread.toString());
            pagesBlock.setEditable(false);
        }
        // A package fixes the pages to spreadsOnProduct × pagesOnSpread, for example 2 × 4 = 8. It
        // also ticks binding and a custom stamp sized from the stamps entry of the selected
        // format, so every format of a package needs an entry there.
        if (product.isPackage()) {
            isBinding.setSelected(true);
            pagesBlock.setText(product.spreadsOnProduct * product.pagesOnSpread + "");
            pagesBlock.setEditable(false);
            // Ticking the stamp box fires its listener, which clears the stamp fields. They must
            // therefore be filled after this call, not before.
            isCustomStamp.setSelected(true);
            Format f = product.stamps.get(format.getSelectedItem().toString());
            fstampHeight.setText(f.height + "");
            fstampWidth.setText(f.width + "");
            productOnStamp.setText("1");
            // The cost box listener writes "0.0" when ticked, and the next line replaces it with
            // "0".
            isStampCost.setSelected(true);
            stampCost.setText("0");
        }
        } else {
            throw new Exception("нет продукта " + name);
        }
    }

    /**
     * Shows every failure from the calculate handler as a modal error dialog. The null parent
     * centres the dialog on the screen.
     */
    void popUpWindow(String title, String message) {
        JOptionPane.showMessageDialog(null, message, title, JOptionPane.ERROR_MESSAGE);
    }
    
    /**
     * The casts truncate. On a 1920×1080 screen, a 698×805 frame lands at x = (1920 − 698) / 2 =
     * 611 and y = 137.5, truncated to 137.
     */
    public static void centreWindow(JFrame frame) {
        Dimension dimension = Toolkit.getDefaultToolkit().getScreenSize();
        int x = (int) ((dimension.getWidth() - frame.getWidth()) / 2);
        int y = (int) ((dimension.getHeight() - frame.getHeight()) / 2);
        frame.setLocation(x, y);
    }

    /**
     * Replaces the whole report text. detailArea must already exist, because getDetailFrame is
     * what assigns it.
     */
    static void setDetailReport(String report) {
        detailArea.setText(report);
    }
    
    /**
     * Builds the hidden detail window and assigns the static detailArea. Each call replaces that
     * field, so setDetailReport writes only into the area of the most recently built frame.
     */
    static JFrame getDetailFrame(){
        JFrame detail = new JFrame("Детализация заказа");
        detail.setSize(new Dimension(640, 360));
        detail.setMinimumSize(new Dimension(640, 360));
        JPanel mainPanel = new JPanel();
        detail.getContentPane().add(mainPanel);
        
        detailArea = new JTextArea("Нет результата.", 40, 80);
        Font f = new Font("Courier New", Font.PLAIN, 12);
        detailArea.setFont(f);
        detailArea.setBackground(SystemColor.menu);
        detailArea.setLineWrap(true);
        detailArea.setWrapStyleWord(true);
        detailArea.setEditable(false);
        
        mainPanel.add(new JScrollPane(detailArea));
        detail.setLocationByPlatform(false);
        // pack() replaces the size set above with the preferred size of the scrolled 40×80 text
        // area, and the minimum size keeps it at 640×360 or larger.
        detail.pack();
        
        return detail;
    }

    /**
     * Create the frame.
     */
    public GUI() throws Exception {
        // Construction order matters. The detail frame is built first so that detailArea exists,
        // the data files are loaded before any widget needs them, the widgets are created before
        // the listeners that read them fire, and updateContent runs only after the combo boxes it
        // fills exist. A failure to load a file propagates out of the constructor.
        setResizable(false);
        JFrame detailFrame = getDetailFrame();
        detailFrame.setVisible(false);
        // Closing the window deletes the generated equipment file before exiting. File.delete
        // simply returns false when the file does not exist.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent event) {
                File customEquipment = new File(customsPath + "equipment_custom.xml");
                customEquipment.delete();
                System.exit(0);
            }
        });

        // materials must be loaded before the first updDensities call during construction, because
        // getDensities iterates over it.
        materials = PrintingMaterial.getMaterialList(new File(customsPath + "materials.xml"));
        productList = Product.getProducts(new File(productFileName));
        setSize(new Dimension(698, 805));
        setMinimumSize(new Dimension(640, 360));
        // A null layout means every component is placed by its setBounds call. The frame is not
        // resizable, so those fixed coordinates stay valid.
        getContentPane().setLayout(null);
        tabbedPane = new JTabbedPane(JTabbedPane.TOP);
        tabbedPane.setBounds(0, 0, 692, 777);
        getContentPane().add(tabbedPane);
        JPanel mainPanel = new JPanel();
        tabbedPane.addTab("Заказ", null, mainPanel, null);
        mainPanel.setName("");
        mainPanel.setLayout(null);
        this.product = new JComboBox();
        product.setFont(new Font("Courier New", Font.PLAIN, 12));
        // The listener ignores the event type, so one change of product runs updateContent for
        // both the deselect and the select events.
        product.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent event) {
                String prodName = (String) product.getSelectedItem();
                try {
                    updateContent(prodName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        product.setMaximumRowCount(50);
        product.setName("");
        product.setMinimumSize(new Dimension(30, 20));
        // The names come in Russian. buildOrder looks them up again after lowercasing the selected
        // text.
        product.setModel(new DefaultComboBoxModel<>(Product.getProductNames(productList, "rus")));
        product.setBounds(167, 31, 159, 20);
        mainPanel.add(product);

        JLabel lblProduct = new JLabel("Продукт");
        lblProduct.setFont(new Font("Courier New", Font.BOLD, 12));
        lblProduct.setHorizontalAlignment(SwingConstants.RIGHT);
        lblProduct.setHorizontalTextPosition(SwingConstants.RIGHT);
        lblProduct.setAlignmentX(Component.RIGHT_ALIGNMENT);
        lblProduct.setBounds(10, 34, 134, 14);
        mainPanel.add(lblProduct);

        circulation = new JTextField();
        circulation.setFont(new Font("Courier New", Font.PLAIN, 12));
        circulation.setBounds(167, 62, 99, 20);
        mainPanel.add(circulation);
        circulation.setColumns(10);

        lblCirculation = new JLabel("Тираж");
        lblCirculation.setFont(new Font("Courier New", Font.BOLD, 12));
        lblCirculation.setHorizontalTextPosition(SwingConstants.RIGHT);
        lblCirculation.setHorizontalAlignment(SwingConstants.RIGHT);
        lblCirculation.setAlignmentX(Component.RIGHT_ALIGNMENT);
        lblCirculation.setBounds(10, 65, 134, 14);
        mainPanel.add(lblCirculation);

        isCoverSeparated = new JCheckBox("рассчитать обложку отдельно");
        isCoverSeparated.setFont(new Font("Courier New", Font.BOLD, 12));
        // A ChangeListener on a checkbox also fires on rollover and press, not only on selection.
        // It reads the current state each time, and refills densities only when the cover panel
        // was hidden, so a chosen cover density is kept.
        isCoverSeparated.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent event) {
                boolean wasCoverShown = coverPanel.isVisible();
                operationCoverPanel.setVisible(isCoverSeparated.isSelected());
                coverPanel.setVisible(isCoverSeparated.isSelected());
                if (isCoverSeparated.isSelected() && !wasCoverShown) {
                    updDensities((String)materialCover.getSelectedItem(), densityCover, typeMatCover
                            , chromCoverFront, chromCoverBack);
                }
            }
        });
        isCoverSeparated.setBounds(407, 30, 268, 23);
        // The box stays hidden until updateContent shows it, and it is enabled only for multipage
        // products.
        isCoverSeparated.setVisible(false);
        mainPanel.add(isCoverSeparated);

        prePrintPanel = new JPanel();
        prePrintPanel.setBorder(new TitledBorder(null, "", TitledBorder.LEADING, TitledBorder.TOP, null, null));
        prePrintPanel.setBounds(26, 155, 631, 253);
        mainPanel.add(prePrintPanel);
        prePrintPanel.setLayout(null);

        JPanel blockPanel = new JPanel();
        blockPanel.setBounds(130, 3, 234, 214);
        prePrintPanel.add(blockPanel);
        blockPanel.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), "Блок", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(51, 153, 255)));
        blockPanel.setLayout(null);

        pagesBlock = new JTextField();
        pagesBlock.setFont(new Font("Courier New", Font.PLAIN, 12));
        pagesBlock.setBounds(10, 25, 86, 20);
        blockPanel.add(pagesBlock);
        pagesBlock.setColumns(10);

        chromBlockFront = new JComboBox();
        // Changing the chromaticity of either side refills the block densities, because a blank
        // side lowers the side requirement in getDensities.
        chromBlockFront.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                updBlockDensity();
            }
        });
        chromBlockFront.setFont(new Font("Courier New", Font.PLAIN, 12));
        chromBlockFront.setModel(new DefaultComboBoxModel<String>(new String[]{}));
        chromBlockFront.setBounds(10, 73, 53, 20);
        blockPanel.add(chromBlockFront);

        typeMatBlock = new JComboBox();
        typeMatBlock.setFont(new Font("Courier New", Font.PLAIN, 12));
        typeMatBlock.setModel(new DefaultComboBoxModel<String>(new String[]{}));
        typeMatBlock.setBounds(10, 152, 86, 20);
        blockPanel.add(typeMatBlock);

        materialBlock = new JComboBox();
        materialBlock.setFont(new Font("Courier New", Font.PLAIN, 12));
        // Choosing a material refills the densities for that material and enables the surface box
        // only for paper.
        materialBlock.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent event) {
                String name = (String) materialBlock.getSelectedItem();
                updDensities(name, densityBlock, typeMatBlock, chromBlockFront, chromBlockBack);
            }
        });
        materialBlock.setModel(new DefaultComboBoxModel<>(materialTypes));
        materialBlock.setBounds(10, 121, 86, 20);
        blockPanel.add(materialBlock);

        densityBlock = new JComboBox();
        densityBlock.setFont(new Font("Courier New", Font.PLAIN, 12));
        densityBlock.setModel(new DefaultComboBoxModel<String>(new String[]{}));
        densityBlock.setBounds(10, 183, 86, 20);
        blockPanel.add(densityBlock);
        // The machine checkboxes are created here because getDensities reads them in the density
        // fill just below. They are still unticked at that point, so the block densities stay
        // empty until the boxes are ticked in the settings tab.
        isSm52 = new JCheckBox("sm52");
        isSm74 = new JCheckBox("sm74");
        isDig = new JCheckBox("цифра");

        JLabel lblBlockGm = new JLabel("г/м^2");
        lblBlockGm.setFont(new Font("Courier New", Font.BOLD, 12));
        lblBlockGm.setBounds(106, 186, 46, 14);
        blockPanel.add(lblBlockGm);

        // This first fill passes a null back combo box, because chromBlockBack is assigned further
        // down, and the front box still has an empty model.
        updDensities((String) materialBlock.getSelectedItem(), densityBlock
                , typeMatBlock, chromBlockFront, chromBlockBack);

        pagesBlock.setEditable(true);

        JLabel lblBlockPlus = new JLabel("+");
        lblBlockPlus.setFont(new Font("Courier New", Font.BOLD, 12));
        lblBlockPlus.setBounds(73, 76, 22, 14);
        blockPanel.add(lblBlockPlus);

        chromBlockBack = new JComboBox();
        chromBlockBack.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent event) {
                updBlockDensity();
            }
        });
        chromBlockBack.setFont(new Font("Courier New", Font.PLAIN, 12));
        chromBlockBack.setBounds(90, 73, 53, 20);
        blockPanel.add(chromBlockBack);

        JLabel lblPages = new JLabel("Количество полос");
        lblPages.setBounds(-23, 30, 143, 14);
        prePrintPanel.add(lblPages);
        lblPages.setFont(new Font("Courier New", Font.BOLD, 12));
        lblPages.setHorizontalAlignment(SwingConstants.RIGHT);
        lblPages.setDisplayedMnemonic(65487);

        JLabel lblChromacity = new JLabel("Цветность");
        lblChromacity.setBounds(10, 79, 110, 14);
        prePrintPanel.add(lblChromacity);
        lblChromacity.setFont(new Font("Courier New", Font.BOLD, 12));
        lblChromacity.setHorizontalAlignment(SwingConstants.RIGHT);
        lblChromacity.setDisplayedMnemonic(65487);

        JLabel lblMaterial = new JLabel("Материал");
        lblMaterial.setBounds(3, 125, 118, 17);
        prePrintPanel.add(lblMaterial);
        lblMaterial.setFont(new Font("Courier New", Font.BOLD, 12));
        lblMaterial.setHorizontalAlignment(SwingConstants.RIGHT);
        lblMaterial.setDisplayedMnemonic(65487);

        coverPanel = new JPanel();
        coverPanel.setBounds(376, 3, 245, 214);
        prePrintPanel.add(coverPanel);
        coverPanel.setVisible(false);
        coverPanel.setLayout(null);
        coverPanel.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), "Обложка", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(51, 153, 255)));

        // The cover page count is fixed at "4" and cannot be edited, so buildPart always accepts
        // it.
        pagesCover = new JTextField();
        pagesCover.setFont(new Font("Courier New", Font.PLAIN, 12));
        pagesCover.setEditable(false);
        pagesCover.setText("4");
        pagesCover.setColumns(10);
        pagesCover.setBounds(10, 25, 86, 20);
        coverPanel.add(pagesCover);

        typeMatCover = new JComboBox();
        typeMatCover.setFont(new Font("Courier New", Font.PLAIN, 12));
        typeMatCover.setModel(new DefaultComboBoxModel<String>(new String[]{}));
        typeMatCover.setBounds(10, 152, 86, 20);
        coverPanel.add(typeMatCover);

        // The cover material list starts empty and is filled by updateContent only for multipage
        // products. updCoverDensity checks for this empty state.
        materialCover = new JComboBox();
        materialCover.setFont(new Font("Courier New", Font.PLAIN, 12));
        materialCover.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                String name = (String)materialCover.getSelectedItem();
                updDensities(name, densityCover, typeMatCover, chromCoverFront, chromCoverBack);
            }
        });
        materialCover.setModel(new DefaultComboBoxModel<String>(new String[]{}));
        materialCover.setBounds(10, 121, 86, 20);
        coverPanel.add(materialCover);

        densityCover = new JComboBox();
        densityCover.setFont(new Font("Courier New", Font.PLAIN, 12));
        densityCover.setModel(new DefaultComboBoxModel<String>(new String[]{}));
        densityCover.setBounds(10, 183, 86, 20);
        coverPanel.add(densityCover);

        JLabel lblGm = new JLabel("г/м^2");
        lblGm.setFont(new Font("Courier New", Font.BOLD, 12));
        lblGm.setBounds(106, 186, 46, 14);
        coverPanel.add(lblGm);

        chromCoverBack = new JComboBox();
        chromCoverBack.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                updCoverDensity();
            }
        });
        chromCoverBack.setFont(new Font("Courier New", Font.PLAIN, 12));
        chromCoverBack.setBounds(90, 71, 53, 20);
        coverPanel.add(chromCoverBack);

        chromCoverFront = new JComboBox();
        chromCoverFront.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                updCoverDensity();
            }
        });
        chromCoverFront.setFont(new Font("Courier New", Font.PLAIN, 12));
        chromCoverFront.setBounds(10, 71, 53, 20);
        coverPanel.add(chromCoverFront);

        JLabel lblCoverPlus = new JLabel("+");
        lblCoverPlus.setFont(new Font("Courier New", Font.BOLD, 12));
        lblCoverPlus.setBounds(73, 74, 22, 14);
        coverPanel.add(lblCoverPlus);

        JLabel lblPantone = new JLabel("используемых пантонных красок");
        lblPantone.setHorizontalAlignment(SwingConstants.LEFT);
        lblPantone.setFont(new Font("Courier New", Font.BOLD, 12));
        lblPantone.setDisplayedMnemonic(65487);
        lblPantone.setBounds(185, 223, 234, 17);
        prePrintPanel.add(lblPantone);

        // Read by getChromElement only when a Pantone option is chosen on some side. The one value
        // applies to both the block and the cover.
        pantoneField = new JTextField();
        pantoneField.setHorizontalAlignment(SwingConstants.RIGHT);
        pantoneField.setText("0");
        pantoneField.setFont(new Font("Courier New", Font.PLAIN, 12));
        pantoneField.setEditable(true);
        pantoneField.setColumns(10);
        pantoneField.setBounds(140, 221, 35, 21);
        prePrintPanel.add(pantoneField);

        JPanel postPrintPanel = new JPanel();
        postPrintPanel.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border")
                , "Доступные постпечатные операции", TitledBorder.CENTER, TitledBorder.TOP
                , null, new Color(51, 153, 255)));
        postPrintPanel.setBounds(26, 410, 631, 292);
        mainPanel.add(postPrintPanel);
        postPrintPanel.setLayout(null);

        JLabel lblVdVarnishing = new JLabel("ВД-лакирование");
        lblVdVarnishing.setFont(new Font("Courier New", Font.BOLD, 12));
        lblVdVarnishing.setBounds(19, 42, 99, 14);
        postPrintPanel.add(lblVdVarnishing);
        lblVdVarnishing.setHorizontalAlignment(SwingConstants.RIGHT);

        JPanel operationBlockPanel = new JPanel();
        operationBlockPanel.setBounds(128, 16, 239, 114);
        postPrintPanel.add(operationBlockPanel);
        operationBlockPanel.setLayout(null);
        operationBlockPanel.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), "Блок", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(51, 153, 255)));

        varBlock = new JComboBox();
        // Any change of the VD choice unticks the selective box, and the box stays enabled only
        // while a varnish other than "нет" is chosen.
        varBlock.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent event) {
                isVdBlockSelected.setSelected(false);
                isVdBlockSelected.setEnabled(!varBlock.getSelectedItem().equals("нет"));
            }
        });
        varBlock.setFont(new Font("Courier New", Font.PLAIN, 12));
        varBlock.setBounds(10, 22, 125, 20);
        operationBlockPanel.add(varBlock);

        lamBlock = new JComboBox();
        lamBlock.setFont(new Font("Courier New", Font.PLAIN, 12));
        lamBlock.setBounds(10, 53, 125, 20);
        operationBlockPanel.add(lamBlock);

        ufVarBlock = new JComboBox();
        // Same rule for the block's UF varnish and its selective box.
        ufVarBlock.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                isUfBlockSelected.setSelected(false);
                isUfBlockSelected.setEnabled(!ufVarBlock.getSelectedItem().equals("нет"));
            }
        });
        ufVarBlock.setFont(new Font("Courier New", Font.PLAIN, 12));
        ufVarBlock.setModel(new DefaultComboBoxModel<String>(ufContent));
        ufVarBlock.setEnabled(true);
        ufVarBlock.setBounds(10, 84, 125, 20);
        operationBlockPanel.add(ufVarBlock);

        isVdBlockSelected = new JCheckBox("выборочное");
        isVdBlockSelected.setEnabled(false);
        isVdBlockSelected.setBounds(136, 21, 97, 23);
        operationBlockPanel.add(isVdBlockSelected);
        isVdBlockSelected.setFont(new Font("Courier New", Font.PLAIN, 12));

        isUfBlockSelected = new JCheckBox("выборочное");
        isUfBlockSelected.setEnabled(false);
        isUfBlockSelected.setBounds(136, 83, 97, 23);
        operationBlockPanel.add(isUfBlockSelected);
        isUfBlockSelected.setFont(new Font("Courier New", Font.PLAIN, 12));

        JLabel lblLamination = new JLabel("Ламинация");
        lblLamination.setFont(new Font("Courier New", Font.BOLD, 12));
        lblLamination.setBounds(19, 67, 99, 23);
        postPrintPanel.add(lblLamination);
        lblLamination.setHorizontalAlignment(SwingConstants.RIGHT);

        operationCoverPanel = new JPanel();
        operationCoverPanel.setLayout(null);
        operationCoverPanel.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), "Обложка", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(51, 153, 255)));
        operationCoverPanel.setBounds(377, 16, 245, 114);
        postPrintPanel.add(operationCoverPanel);

        varCover = new JComboBox();
        // The cover VD varnish uses the same selective-box rule as the block.
        varCover.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                isVdCoverSelected.setSelected(false);
                isVdCoverSelected.setEnabled(!varCover.getSelectedItem().equals("нет"));
            }
        });
        varCover.setFont(new Font("Courier New", Font.PLAIN, 12));
        varCover.setModel(new DefaultComboBoxModel<String>(varnishContent));
        varCover.setBounds(10, 21, 125, 20);
        operationCoverPanel.add(varCover);

        lamCover = new JComboBox();
        lamCover.setFont(new Font("Courier New", Font.PLAIN, 12));
        lamCover.setModel(new DefaultComboBoxModel<String>(lamContent));
        lamCover.setBounds(10, 52, 125, 20);
        operationCoverPanel.add(lamCover);

        ufVarCover = new JComboBox();
        // The cover UF varnish uses the same selective-box rule as the block.
        ufVarCover.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                isUfCoverSelected.setSelected(false);
                isUfCoverSelected.setEnabled(!ufVarCover.getSelectedItem().equals("нет"));
            }
        });
        ufVarCover.setFont(new Font("Courier New", Font.PLAIN, 12));
        ufVarCover.setModel(new DefaultComboBoxModel<String>(ufContent));
        ufVarCover.setBounds(10, 83, 125, 20);
        operationCoverPanel.add(ufVarCover);

        isUfCoverSelected = new JCheckBox("выборочное");
        isUfCoverSelected.setEnabled(false);
        isUfCoverSelected.setBounds(139, 82, 100, 23);
        operationCoverPanel.add(isUfCoverSelected);
        isUfCoverSelected.setFont(new Font("Courier New", Font.PLAIN, 12));

        isVdCoverSelected = new JCheckBox("выборочное");
        isVdCoverSelected.setEnabled(false);
        isVdCoverSelected.setBounds(139, 20, 100, 23);
        operationCoverPanel.add(isVdCoverSelected);
        isVdCoverSelected.setFont(new Font("Courier New", Font.PLAIN, 12));

        isFolding = new JCheckBox("фальцовка");
        isFolding.setEnabled(false);
        isFolding.setFont(new Font("Courier New", Font.PLAIN, 12));
        isFolding.setHorizontalAlignment(SwingConstants.LEFT);
        isFolding.setBounds(128, 137, 112, 23);
        postPrintPanel.add(isFolding);

        isBinding = new JCheckBox("скрепление");
        isBinding.setEnabled(false);
        isBinding.setFont(new Font("Courier New", Font.PLAIN, 12));
        isBinding.setHorizontalAlignment(SwingConstants.LEFT);
        isBinding.setBounds(253, 137, 100, 23);
        postPrintPanel.add(isBinding);

        lblUfvarnishing = new JLabel("УФ-лакирование");
        lblUfvarnishing.setFont(new Font("Courier New", Font.BOLD, 12));
        lblUfvarnishing.setHorizontalAlignment(SwingConstants.RIGHT);
        lblUfvarnishing.setBounds(19, 104, 99, 14);
        postPrintPanel.add(lblUfvarnishing);

        isImpression = new JCheckBox("тиснение");
        isImpression.setFont(new Font("Courier New", Font.PLAIN, 12));
        // Every toggle clears the size and count fields and enables them only while impression is
        // ticked, so buildOrder never reads sizes left over from an earlier entry.
        isImpression.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent event) {
                boolean enabled = isImpression.isEnabled() && isImpression.isSelected();
                impWidth.setEnabled(enabled);
                impHeight.setEnabled(enabled);
                imprTimes.setEnabled(enabled);
                impHeight.setText("");
                impWidth.setText("");
                imprTimes.setText("");
            }
        });
        isImpression.setBounds(128, 165, 99, 23);
        postPrintPanel.add(isImpression);

        isStamping = new JCheckBox("конгрев");
        isStamping.setFont(new Font("Courier New", Font.PLAIN, 12));
        // Stamping resets its three fields the same way impression does.
        isStamping.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent event) {
                boolean enabled = isStamping.isEnabled() && isStamping.isSelected();
                stampHeight.setEnabled(enabled);
                stampWidth.setEnabled(enabled);
                stampTimes.setEnabled(enabled);
                stampHeight.setText("");
                stampWidth.setText("");
                stampTimes.setText("");
            }
        });
        isStamping.setBounds(128, 191, 99, 23);
        postPrintPanel.add(isStamping);

        impHeight = new JTextField();
        impHeight.setEnabled(false);
        impHeight.setBounds(253, 167, 34, 20);
        postPrintPanel.add(impHeight);
        impHeight.setColumns(10);

        JLabel lblImpressionX = new JLabel("x");
        lblImpressionX.setFont(new Font("Courier New", Font.PLAIN, 12));
        lblImpressionX.setBounds(297, 169, 14, 14);
        postPrintPanel.add(lblImpressionX);

        impWidth = new JTextField();
        impWidth.setEnabled(false);
        impWidth.setColumns(10);
        impWidth.setBounds(313, 167, 34, 20);
        postPrintPanel.add(impWidth);

        stampHeight = new JTextField();
        stampHeight.setEnabled(false);
        stampHeight.setColumns(10);
        stampHeight.setBounds(253, 194, 34, 20);
        postPrintPanel.add(stampHeight);

        lblStampX = new JLabel("x");
        lblStampX.setFont(new Font("Courier New", Font.PLAIN, 12));
        lblStampX.setBounds(297, 196, 14, 14);
        postPrintPanel.add(lblStampX);

        stampWidth = new JTextField();
        stampWidth.setEnabled(false);
        stampWidth.setColumns(10);
        stampWidth.setBounds(313, 194, 34, 20);
        postPrintPanel.add(stampWidth);

        lblImpressionCm = new JLabel("см");
        lblImpressionCm.setFont(new Font("Courier New", Font.PLAIN, 12));
        lblImpressionCm.setBounds(354, 169, 34, 14);
        postPrintPanel.add(lblImpressionCm);

        lblStampCm = new JLabel("см");
        lblStampCm.setFont(new Font("Courier New", Font.PLAIN, 12));
        lblStampCm.setBounds(354, 195, 34, 14);
        postPrintPanel.add(lblStampCm);

        imprTimes = new JTextField();
        imprTimes.setEnabled(false);
        imprTimes.setBounds(377, 167, 53, 20);
        postPrintPanel.add(imprTimes);
        imprTimes.setColumns(10);

        stampTimes = new JTextField();
        stampTimes.setEnabled(false);
        stampTimes.setColumns(10);
        stampTimes.setBounds(377, 194, 53, 20);
        postPrintPanel.add(stampTimes);

        lblStampTimes = new JLabel("раз(а) в продукте");
        lblStampTimes.setFont(new Font("Courier New", Font.PLAIN, 12));
        lblStampTimes.setBounds(440, 194, 144, 20);
        postPrintPanel.add(lblStampTimes);

        lblImpressionTimes = new JLabel("раз(а) в продукте");
        lblImpressionTimes.setFont(new Font("Courier New", Font.PLAIN, 12));
        lblImpressionTimes.setBounds(440, 168, 144, 20);
        postPrintPanel.add(lblImpressionTimes);

        isCreasing = new JCheckBox("биговка (без фальц.)");
        isCreasing.setFont(new Font("Courier New", Font.PLAIN, 12));
        isCreasing.setEnabled(false);
        isCreasing.setBounds(376, 137, 171, 23);
        postPrintPanel.add(isCreasing);

        isCustomStamp = new JCheckBox("штамп");
        // Every toggle unticks the own-price box and clears the stamp size and count.
        // updateContent depends on this: it ticks this box first and fills the fields afterwards.
        isCustomStamp.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent event) {
                boolean enabled = isCustomStamp.isEnabled() && isCustomStamp.isSelected();
                isStampCost.setEnabled(enabled);
                isStampCost.setSelected(false);
                fstampHeight.setEnabled(enabled);
                fstampWidth.setEnabled(enabled);
                productOnStamp.setEnabled(enabled);
                fstampHeight.setText("");
                fstampWidth.setText("");
                productOnStamp.setText("");
            }
        });
        isCustomStamp.setEnabled(false);
        isCustomStamp.setFont(new Font("Courier New", Font.PLAIN, 12));
        isCustomStamp.setBounds(128, 217, 97, 23);
        postPrintPanel.add(isCustomStamp);

        fstampHeight = new JTextField();
        fstampHeight.setEnabled(false);
        fstampHeight.setColumns(10);
        fstampHeight.setBounds(253, 220, 34, 20);
        postPrintPanel.add(fstampHeight);

        fstampWidth = new JTextField();
        fstampWidth.setEnabled(false);
        fstampWidth.setColumns(10);
        fstampWidth.setBounds(313, 220, 34, 20);
        postPrintPanel.add(fstampWidth);

        JLabel lblFstampX = new JLabel("x");
        lblFstampX.setFont(new Font("Courier New", Font.PLAIN, 12));
        lblFstampX.setBounds(297, 222, 14, 14);
        postPrintPanel.add(lblFstampX);

        JLabel lblFstampMm = new JLabel("мм");
        lblFstampMm.setFont(new Font("Courier New", Font.PLAIN, 12));
        lblFstampMm.setBounds(354, 221, 34, 14);
        postPrintPanel.add(lblFstampMm);

        productOnStamp = new JTextField();
        productOnStamp.setEnabled(false);
        productOnStamp.setColumns(10);
        productOnStamp.setBounds(377, 220, 53, 20);
        postPrintPanel.add(productOnStamp);

        JLabel lblProductOnStamp = new JLabel("изделий на штампе");
        lblProductOnStamp.setFont(new Font("Courier New", Font.PLAIN, 12));
        lblProductOnStamp.setBounds(440, 220, 144, 20);
        postPrintPanel.add(lblProductOnStamp);

        isStampCost = new JCheckBox("своя цена штампа");
        // Ticking pre-fills "0.0", a value that setOperations can parse as a Double. Unticking
        // clears the field, and setOperations then writes an empty cost.
        isStampCost.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent event) {
                boolean enabled = isStampCost.isEnabled() && isStampCost.isSelected();
                stampCost.setEnabled(enabled);
                if (enabled) {stampCost.setText("0.0");}
                else {stampCost.setText("");}
            }
        });
        isStampCost.setFont(new Font("Courier New", Font.PLAIN, 12));
        isStampCost.setEnabled(false);
        isStampCost.setBounds(223, 249, 144, 23);
        postPrintPanel.add(isStampCost);

        stampCost = new JTextField();
        stampCost.setEnabled(false);
        stampCost.setColumns(10);
        stampCost.setBounds(377, 250, 53, 20);
        postPrintPanel.add(stampCost);

        lblRoubles = new JLabel("рублей");
        lblRoubles.setFont(new Font("Courier New", Font.PLAIN, 12));
        lblRoubles.setBounds(440, 250, 144, 20);
        postPrintPanel.add(lblRoubles);

        isPacking = new JCheckBox("упаковать");
        isPacking.setFont(new Font("Courier New", Font.PLAIN, 12));
        isPacking.setBounds(21, 137, 97, 23);
        postPrintPanel.add(isPacking);

        calculate = new JButton("Посчитать");
        calculate.setFont(new Font("Courier New", Font.BOLD, 13));
        // Runs the whole calculation: write the order, filter the equipment, call Calculator, show
        // the total. Opening the PrintWriter truncates productOrder.xml before buildOrder runs, so
        // a failed build leaves that file empty.
        calculate.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent event) {
                // Creates input/ when it is missing, so that the PrintWriter can open the order
                // file.
                new File(input).mkdirs();
                try (PrintWriter out = new PrintWriter(new File(orderFileName))) {
                    out.print(buildOrder());
                    // The explicit close flushes the order to disk before Calculator reads it. The
                    // try-with-resources would otherwise close the writer only after the
                    // calculation had run.
                    out.close();

                    File orderFile = new File(orderFileName);
                    File factorsFile = new File(customsPath + "factors.xml");
                    // Regenerates equipment_custom.xml from the ticked machines. When none are
                    // ticked, its CalculatorException reaches the outer catch.
                    GUI.this.setEquipmentFile("equipment");
                    File equipFile = new File(customsPath + "equipment_custom.xml");
                    File materialFile = new File(customsPath + "materials.xml");
                    File productsFile = new File(productFileName);
                    // Calculator failures are reported separately, and calcResult keeps its
                    // previous value in that case.
                    try {
                        calcResult = Calculator.calculate(orderFile, equipFile, materialFile
                                , productsFile, factorsFile);
                        // Math.round gives a whole number of roubles, so 1234.5 is shown as "1235
                        // руб".
                        totalCost.setText(Math.round(calcResult.getTotal()) + " руб");
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        popUpWindow("Calculate fail", e1.getMessage());
                    }
                } catch (NumberFormatException e) {
                    popUpWindow("Ошибка при подсчете", "Тираж должен быть натуральным числом.");
                } catch (Exception e1) {
                    e1.printStackTrace();
                    popUpWindow("Ошибка построения заказа", e1.getMessage());
                }
            }
        });
        calculate.setBounds(26, 713, 143, 23);
        mainPanel.add(calculate);

        totalCost = new JLabel("0 руб");
        totalCost.setFont(new Font("Courier New", Font.BOLD, 12));
        totalCost.setBounds(187, 714, 159, 14);
        mainPanel.add(totalCost);

        JLabel lblPieces = new JLabel("штук");
        lblPieces.setFont(new Font("Courier New", Font.BOLD, 12));
        lblPieces.setBounds(271, 65, 81, 14);
        mainPanel.add(lblPieces);

        format = new JComboBox();
        // For packages, a new format reloads the stamp size from the stamps map, with one product
        // per stamp and an own price of "0". It runs on both the deselect and the select events of
        // a change.
        format.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent event) {
                Product p = Product.find(product.getSelectedItem().toString(), productList);
                if (p.isPackage()) {
                    Format f = p.stamps.get(format.getSelectedItem().toString());
                    fstampHeight.setText(f.height + "");
                    fstampWidth.setText(f.width + "");
                    productOnStamp.setText("1");
                    isStampCost.setSelected(true);
                    stampCost.setText("0");
                }
            }
        });
        format.setFont(new Font("Courier New", Font.PLAIN, 12));
        format.setName("");
        format.setMinimumSize(new Dimension(30, 20));
        format.setMaximumRowCount(50);
        format.setBounds(167, 97, 159, 20);
        mainPanel.add(format);

        JLabel lblFormat = new JLabel("Формат");
        lblFormat.setFont(new Font("Courier New", Font.BOLD, 12));
        lblFormat.setHorizontalTextPosition(SwingConstants.RIGHT);
        lblFormat.setHorizontalAlignment(SwingConstants.RIGHT);
        lblFormat.setAlignmentX(Component.RIGHT_ALIGNMENT);
        lblFormat.setBounds(10, 100, 134, 14);
        mainPanel.add(lblFormat);
        
        // Called once the product and format combo boxes and the stamp widgets exist, so that the
        // initial product's options are set before the window is shown.
        updateContent((String) product.getSelectedItem());
        
        detailed = new JButton("Подробно");
        detailed.setFont(new Font("Courier New", Font.BOLD, 13));
        // Shows the detail window on each click and refreshes its text, using the placeholder when
        // no calculation has succeeded yet.
        detailed.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent event) {
                detailFrame.setVisible(true);
                if (calcResult == null) {
                    setDetailReport("Нет результата.");
                }
                else {
                    setDetailReport(calcResult.prettyPrintRus());
                }
            }
        });
        detailed.setBounds(424, 713, 134, 23);
        mainPanel.add(detailed);

        isCustomFormat = new JCheckBox("свой формат");
        // When ticked, the format list is disabled and the height and width fields are enabled.
        // buildOrder checks this box before looking at the format list.
        isCustomFormat.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent event) {
                format.setEnabled(!isCustomFormat.isSelected());
                cfHeight.setEnabled(isCustomFormat.isSelected());
                cfWidth.setEnabled(isCustomFormat.isSelected());
            }
        });
        isCustomFormat.setFont(new Font("Courier New", Font.PLAIN, 12));
        isCustomFormat.setVerticalAlignment(SwingConstants.BOTTOM);
        isCustomFormat.setBounds(332, 94, 143, 23);
        mainPanel.add(isCustomFormat);

        cfHeight = new JTextField();
        cfHeight.setEnabled(false);
        cfHeight.setBounds(222, 128, 44, 20);
        mainPanel.add(cfHeight);
        cfHeight.setColumns(10);

        JLabel lblCfHeight = new JLabel("высота:");
        lblCfHeight.setFont(new Font("Courier New", Font.PLAIN, 12));
        lblCfHeight.setBounds(167, 128, 51, 20);
        mainPanel.add(lblCfHeight);

        JLabel lblCfWidth = new JLabel("ширина:");
        lblCfWidth.setFont(new Font("Courier New", Font.PLAIN, 12));
        lblCfWidth.setBounds(275, 128, 51, 20);
        mainPanel.add(lblCfWidth);

        cfWidth = new JTextField();
        cfWidth.setEnabled(false);
        cfWidth.setColumns(10);
        cfWidth.setBounds(332, 128, 44, 20);
        mainPanel.add(cfWidth);

        settingsPanel = new JPanel();
        tabbedPane.addTab("Настройки", null, settingsPanel, null);
        settingsPanel.setLayout(null);

        machPanel = new JPanel();
        machPanel.setBorder(new TitledBorder(null, "Настройка машин", TitledBorder.CENTER, TitledBorder.TOP, null, Color.BLUE));
        machPanel.setBounds(10, 5, 139, 168);
        settingsPanel.add(machPanel);
        machPanel.setLayout(null);

        // Each change of a machine tick refills both density lists. The setSelected(true) calls
        // below are the first to fill them with actual densities.
        isSm52.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent event) {
                updAllDensities();
            }
        });
        isSm52.setFont(new Font("Courier New", Font.PLAIN, 14));
        isSm52.setSelected(true);
        isSm52.setBounds(20, 38, 83, 23);
        machPanel.add(isSm52);

        isSm74.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent event) {
                updAllDensities();
            }
        });
        isSm74.setFont(new Font("Courier New", Font.PLAIN, 14));
        isSm74.setSelected(true);
        isSm74.setBounds(20, 74, 83, 23);
        machPanel.add(isSm74);

        isDig.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent event) {
                updAllDensities();
            }
        });
        isDig.setFont(new Font("Courier New", Font.PLAIN, 14));
        isDig.setSelected(true);
        isDig.setBounds(20, 115, 83, 23);
        machPanel.add(isDig);
        // This product was already found by updateContent, so p is non-null here. A package keeps
        // the spreads × pages count and the locked field that updateContent set.
        Product p = Product.find((String) product.getSelectedItem(), productList);
        if (p.isSinglepage()) {
            pagesBlock.setText(p.pagesOnSpread.toString());
            pagesBlock.setEditable(false);
        }
    }

    /**
     * Holds the number of Pantone inks actually used. getChromElement checks it against the inks
     * in the selected chromaticity.
     */
    private JTextField pantoneField;
    private JButton detailed;
    private JLabel lblUfvarnishing;
    private JComboBox ufVarBlock;
    private JComboBox ufVarCover;
    private JTextField impHeight;
    private JTextField impWidth;
    private JTextField stampHeight;
    private JLabel lblStampX;
    private JTextField stampWidth;
    private JLabel lblImpressionCm;
    private JLabel lblStampCm;
    private JTextField imprTimes;
    private JTextField stampTimes;
    private JLabel lblStampTimes;
    private JLabel lblImpressionTimes;
    private JPanel prePrintPanel;
    private JTextField cfHeight;
    private JTextField cfWidth;
    private JCheckBox isCustomFormat;
    private JCheckBox isCreasing;
    /**
     * Felling stamp height, width and product count. setOperations reads these only while the
     * custom stamp box is enabled and ticked.
     */
    private JTextField fstampHeight;
    private JTextField fstampWidth;
    private JTextField productOnStamp;
    private JCheckBox isStampCost;
    /**
     * Parsed as a Double by setOperations, so the decimal part must be separated with a point.
     */
    private JTextField stampCost;
    private JLabel lblRoubles;

    /**
     * materialBlock gets its model in the constructor, so it has a selected item by the time any
     * listener calls this.
     */
    void updBlockDensity() {
        updDensities(materialBlock.getSelectedItem().toString()
                , densityBlock, typeMatBlock, chromBlockFront, chromBlockBack);
    }
    void updCoverDensity() {
        // The cover lists are filled only for multipage products, so they may still be empty.
        if (materialCover.getSelectedItem() != null) {
            updDensities(materialCover.getSelectedItem().toString()
                    , densityCover, typeMatCover, chromCoverFront, chromCoverBack);
        }
    }
    /**
     * Called from the machine checkboxes, because changing the ticked machines changes the usable
     * materials for both parts.
     */
    void updAllDensities() {
        updBlockDensity();
        updCoverDensity();
    }
    
    private JCheckBox isCustomStamp;
    private JCheckBox isPacking;
    private JComboBox<String> chromBlockBack;
    private JComboBox<String> chromCoverFront;
    private JComboBox<String> chromCoverBack;
    private JTabbedPane tabbedPane;
    private JPanel settingsPanel;
    private JPanel machPanel;
    /**
     * Read by getDensities, where either sm box admits offset materials and the digital box admits
     * digital ones, and by setEquipmentFile to choose the machines written out.
     */
    private JCheckBox isSm52;
    private JCheckBox isSm74;
    private JCheckBox isDig;
}
