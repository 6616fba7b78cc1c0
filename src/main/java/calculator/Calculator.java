/*
 * Finds the cheapest way to produce an order by trying every pairing of a block machine with a
 * cover machine from the equipment file. Materials are first narrowed per part by type, optional
 * surface flag and density. Then, for each machine pair, each part tries every material that fits
 * the machine type, both optimization modes and every cutting format, and keeps the part result
 * with the lowest calculate(). The chosen part results are combined with the order-wide operation
 * and material costs, and the pair with the lowest getTotal() wins. checkMachine screens machines
 * before any costing, and null is returned when no pair produces a result.
 */
package calculator;

import calculator.descriptions.CalculationResult;
import calculator.descriptions.Core;
import calculator.descriptions.Factor;
import calculator.descriptions.Format;
import calculator.descriptions.OperationSet;
import calculator.descriptions.Order;
import calculator.descriptions.Pair;
import calculator.descriptions.PrintingMaterial;
import calculator.descriptions.Product;
import calculator.descriptions.ResultTree;
import calculator.equipment.PrintingMachine;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Calculator {
	/**
	 * Loading errors from any of the five files propagate as the thrown Exception. The order file
	 * is read twice: the extended order drives every calculation, while the plain order only
	 * supplies the circulation reported in the result.
	 */
	public static CalculationResult calculate(File orderFile, File equipFile, File materialFile, File productsFile, File factorsFile) throws Exception {
		List<Factor> factors = Factor.getFactorList(factorsFile);
		List<PrintingMachine> printingMachines = PrintingMachine.getMachineList(equipFile);
		List<PrintingMaterial> materials = PrintingMaterial.getMaterialList(materialFile);
		List<Product> products = Product.getProducts(productsFile);
		Order order = new Order(orderFile);
		Order extendedOrder = Order.getExtended(orderFile, products, factors);
		Product product = Product.find(extendedOrder.getProductName(), products);
		Map<String, List<PrintingMaterial>> printMaterialMap = new HashMap<String, List<PrintingMaterial>>();
		String blockMaterialType = extendedOrder.getMaterials("block").get("type");
		String coverMaterialType;
		String coverSurface;
		String blockSurface = extendedOrder.getSurface("block");
		List<PrintingMaterial> blockMaterialList;
		// Without a surface only the material type is matched; with one, the material must also
		// have that surface flag set, via a criterion such as "<surface>:true".
		if(blockSurface == null) {
			blockMaterialList = PrintingMaterial.filter(materials, "type:" + blockMaterialType);
		} else {
			blockMaterialList = PrintingMaterial.filter(materials, "type:" + blockMaterialType, blockSurface + ":true");
		}
		// The map holds "block" always and "cover" only for orders with more than one part; the
		// part loop reads its material candidates from here by part name.
		printMaterialMap.put("block", PrintingMaterial.filter(blockMaterialList, "density:" + extendedOrder.getDensity("block")));
		if(extendedOrder.getParts().size() > 1) {
			coverSurface = extendedOrder.getSurface("cover");
			coverMaterialType = extendedOrder.getMaterials("cover").get("type");
			List<PrintingMaterial> coverMaterialList;
			if(coverSurface == null) {
				coverMaterialList = PrintingMaterial.filter(materials, "type:" + coverMaterialType);
			} else {
				coverMaterialList = PrintingMaterial.filter(materials, "type:" + coverMaterialType, coverSurface + ":true");
			}
			printMaterialMap.put("cover", PrintingMaterial.filter(coverMaterialList, "density:" + extendedOrder.getDensity("cover")));
		}
		CalculationResult bestResult = null;
		int circulation = extendedOrder.getCirculation();
		int circulation_d = extendedOrder.getCirculationDouble();
		Format spreadFormat = extendedOrder.getSpreadFormat();
		Format spreadFormat_d = extendedOrder.getSpreadFormatD();
		Format format = extendedOrder.getFormat();
		// Sums the "spreads" parameter over all parts, e.g. block 40 plus cover 2 gives 42; the
		// total is used only for the order-wide costs at the end.
		int totalSpreads = 0;
		for(String part : extendedOrder.getParts()) {
			totalSpreads += Integer.parseInt(extendedOrder.getParameterValue(part, "spreads"));
		}
		OperationSet allOperations = extendedOrder.getOperations();
		for(String part : extendedOrder.getParts()) {
			allOperations.putAll(extendedOrder.getOperations(part));
		}
		
		// The label lets a part with no usable material abandon just the current cover machine, so
		// the later cover machines are still tried with this block machine.
		for(PrintingMachine blockMachine : printingMachines) {
			// A block machine is dropped when it cannot do the block's operations or pantone
			// colours, which skips all its cover pairings.
			if(!checkMachine(blockMachine, extendedOrder.getOperations("block"), extendedOrder.getPantoneCount("block"))) continue;
			coverMachines:
			for(PrintingMachine coverMachine : printingMachines) {
				// For single-part orders every machine passes, so the block is costed again for
				// each cover machine and identical totals are compared.
				if(extendedOrder.getParts().contains("cover") && !checkMachine(coverMachine, extendedOrder.getOperations("cover"), extendedOrder.getPantoneCount("cover"))) continue;
				CalculationResult currentResult = new CalculationResult();
				PrintingMaterial paper = null;
				Core core = null;
				List<CalculationResult.PartResult> partResults = new ArrayList<CalculationResult.PartResult>();
				// The result reports the block machine; each part result also carries a clone of
				// the machine that printed it.
				currentResult.machine = blockMachine.clone();
				currentResult.spreadFormat = spreadFormat.clone();
				currentResult.spreadFormat_d = spreadFormat_d.clone();
				currentResult.format = extendedOrder.getFormat();
				currentResult.circulation = order.getCirculation();
				currentResult.productName = product.name;
				currentResult.productName_ru = product.name_ru;
				currentResult.factors = new ArrayList<Factor>(factors);
				currentResult.weight = Double.parseDouble(extendedOrder.getParameterValue("weight"));
				currentResult.isDouble = extendedOrder.isDoubleFormat();
				for(String part : extendedOrder.getParts()) {
					// Only the part named "cover" uses the cover machine; any other part is
					// printed on the block machine.
					PrintingMachine printingMachine = blockMachine;
					if(part.equalsIgnoreCase("cover"))
						printingMachine = coverMachine;
					List<PrintingMaterial> materialList = printMaterialMap.get(part);
					CalculationResult.PartResult bestPartResult = null;
					OperationSet partOperations = extendedOrder.getOperations(part);
					OperationSet extendedPartOperations = extendedOrder.getOperations(part);
					extendedPartOperations.putAll(extendedOrder.getOperations());
					int spreads = Integer.parseInt(extendedOrder.getParameterValue(part, "spreads"));
					// Materials whose machine_type differs from the machine's type are skipped, so
					// a machine with no matching material leaves the part without a result.
					for(PrintingMaterial material : PrintingMaterial.filter(materialList, "machine_type:" + printingMachine.type)) {
						// Each material is costed both without and with optimization, and the
						// cheaper run survives the comparison below.
						for(boolean isOptimization : new boolean[] {false, true}) {
							boolean isMonoPicture = product.isMonoPicture;
							// Each pair gives how many pieces one material sheet is cut into
							// (first) and the format of a piece (second).
							List<Pair<Integer, Format>> cutPapers = Core.possibleCuttingFormats(material.format, printingMachine);
							for(Pair<Integer, Format> cutPaper : cutPapers) {
								CalculationResult.PartResult curPartResult = new CalculationResult.PartResult();
								// The price per thousand is spread over the cut pieces, e.g. a
								// cost1000 of 120 cut into 4 pieces gives 30.
								paper = new PrintingMaterial(material, material.cost1000 / cutPaper.first, cutPaper.second);
								// core is kept after the loops: the order-wide costs at the end
								// use the Core built for the last cutting format tried for the
								// last part.
								core = new Core(printingMachine, factors, paper, spreadFormat, spreadFormat_d, format, circulation, circulation_d, product, extendedOrder.getPantoneCount(part), extendedOrder.isDoubleFormat());
								curPartResult.machine = printingMachine.clone();
								curPartResult.partName = part;
								curPartResult.sheetsOnProduct = core.sheetsOnProduct(spreads, spreadFormat_d, printingMachine);
								// The adjusted colour counts in chrom feed every later cost, time
								// and quantity call for this cutting.
								int[] chrom = core.updateChrom(printingMachine, extendedOrder.getChromacity(part), partOperations, curPartResult.sheetsOnProduct);
								curPartResult.printingCost = core.printPrice(chrom, partOperations, spreads, isOptimization, isMonoPicture, printingMachine);
								curPartResult.workingTime = core.totalTime(chrom, partOperations, spreads, isOptimization, isMonoPicture, printingMachine);
								Pair<ResultTree, ResultTree> operAndMaterial = core.operationAndMaterialCostBlock(partOperations, chrom, spreads, printingMachine, currentResult.weight);
								curPartResult.operations = operAndMaterial.first;
								curPartResult.materials = operAndMaterial.second;
								// Consumables for printing are added to the material tree from the
								// operation costing.
								curPartResult.materials.merge(core.printingMaterialCost(partOperations, chrom, spreads, isOptimization, isMonoPicture, printingMachine, extendedOrder.getPantoneCount(part)));
								// The quantity counts cut pieces, so dividing by pieces per sheet,
								// rounded up, gives the number of full sheets to buy.
								curPartResult.paperCount = (int) Math.ceil((double) core.totalPaperQuantity(chrom, spreads, partOperations, isOptimization, isMonoPicture, printingMachine)/cutPaper.first);
								curPartResult.worksheetCutting = cutPaper;
								curPartResult.printingMaterial = material;
								curPartResult.itselfPrintingInfo = core.itselfPrintingInfo(chrom, curPartResult.sheetsOnProduct, partOperations, printingMachine);
								curPartResult.worksheetRuns = core.worksheetRuns(chrom, partOperations, spreads, isOptimization, isMonoPicture, printingMachine);
								curPartResult.optimalLayout = core.spreadsOnSheet(spreadFormat_d, printingMachine);
								// The strict comparison keeps the earliest candidate when two
								// calculate() values tie.
								if(bestPartResult == null || bestPartResult.calculate() > curPartResult.calculate())
									bestPartResult = curPartResult;
							}
						}
					}
					// a part without any usable material skips the current machine pair
					if(bestPartResult == null)
						continue coverMachines;
					partResults.add(bestPartResult);
				}
				// Only an order with no parts at all reaches this with an empty list.
				if(partResults.size() == 0) continue;
				currentResult.parts = new ArrayList<CalculationResult.PartResult>(partResults);
				currentResult.printingCost = 0;
				for(CalculationResult.PartResult pr : partResults) {
					currentResult.printingCost += pr.printingCost;
				}
				// The stored printing cost is the value fixPrintPrice derives from the part
				// results and factors.
				currentResult.printingCost = Core.fixPrintPrice(partResults, factors);
				int[] blockAlloc = null;
				double totalSheets = 0;
				for(CalculationResult.PartResult pr : partResults) {
					if(pr.partName.equalsIgnoreCase("block")) {
						// The block's layout array is cloned so the order-wide costing cannot
						// change the part result's copy; it stays null when there is no block
						// part.
						blockAlloc = pr.optimalLayout.second.clone();
					}
					totalSheets += pr.sheetsOnProduct;
				}
				// Order-level operations are priced from the total spreads, the summed sheets per
				// product and the block layout.
				Pair<ResultTree, ResultTree> operAndMaterial = core.operationAndMaterialCostCommon(extendedOrder.getOperations(), totalSpreads, totalSheets, blockAlloc, currentResult.weight);
				currentResult.operations = operAndMaterial.first;
				currentResult.materials = operAndMaterial.second;
				// The strict comparison keeps the earlier machine pair, by equipment file order,
				// when totals are equal.
				if(bestResult == null || (currentResult.getTotal() < bestResult.getTotal()))
					bestResult = currentResult;
			}
		}
		return bestResult;

	}
	
	/**
	 * Returns false when the machine cannot take the given operations or pantone count. Every
	 * other combination passes.
	 */
	static boolean checkMachine(PrintingMachine printingMachine, OperationSet operations, int pantone) {
		String[] illegalOperations = {"vd_varnishing"}; //put here operations which aren't performed on digital machines;
		// Digital machines are rejected for any listed operation and for any pantone colour.
		if(printingMachine.type.equalsIgnoreCase("digital")) {
			boolean containsIllegal = false;
			for(String operation : illegalOperations) {
				if(operations.contains(operation)) {
					containsIllegal = true;
					break;
				}
			}
			if(containsIllegal)
				return false;
			if(pantone > 0)
				return false;
		}
		
		// The sm74 slug accepts vd_varnishing only of type "offset", while sm52 rejects exactly
		// that type.
		if(printingMachine.slug.equalsIgnoreCase("sm74") && operations.contains("vd_varnishing") && !operations.get("vd_varnishing").get("type").equals("offset")) {
			return false;
		}
		if(printingMachine.slug.equalsIgnoreCase("sm52") && operations.contains("vd_varnishing") && operations.get("vd_varnishing").get("type").equals("offset"))
			return false;
		return true;
	}
}
