/*
 * Estimates a print job's paper, press runs, machine time and prices from the sheet layout of one
 * product. spreadsOnSheet picks how many spreads fit on a sheet, and sheetsOnProduct turns that
 * into sheets per copy, which may be fractional. Most paper, run, time and price methods start
 * from that sheets-per-copy figure. Each instance keeps formats, paper, circulations and the
 * factor list as shared state, and every numeric rate comes from Factor.getValue lookups on that
 * list. The two cost-block methods walk an OperationSet and return separate operation and material
 * ResultTrees.
 */
package calculator.descriptions;

import calculator.equipment.PrintingMachine;

import exceptions.CalculatorException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds the per-job inputs that the calculation methods read as shared state; fields are public
 * and can be changed between calls.
 */
public class Core {

  /**
   * Rate table searched by every Factor.getValue call; an entry missing for a needed key shows up
   * at the call that asks for it.
   */
  public List<Factor> factors;
  public PrintingMaterial paper;
  public Format spreadFormat;
  public Format format;
  public Format spreadFormat_d;
  /**
   * Read by per-copy finishing costs such as hand folding, spring, package, perforation and
   * impression.
   */
  public int circulation;
  /**
   * Drives paper quantity, sheet runs, cutting, varnishing and digital sheet counts.
   */
  public int circulation_d;
  public boolean isDouble;
  public Product product;
  public int pantoneCount;

  /**
   * The format, paper and both spread formats are stored as the results of their clone() calls,
   * while factors and product are kept as passed. A null in any of the four cloned arguments fails
   * here with a NullPointerException.
   */
  public Core(PrintingMachine printingMachine,
              List<Factor> factors,
              PrintingMaterial paper,
              Format spreadFormat,
              Format spreadFormat_d,
              Format format,
              int circulation,
              int circulation_d,
              Product product,
              int pantoneCount,
              boolean isDouble) {
    this.factors = factors;
    this.format = format.clone();
    this.paper = paper.clone();
    this.spreadFormat = spreadFormat.clone();
    this.spreadFormat_d = spreadFormat_d.clone();

    this.circulation = circulation;
    this.circulation_d = circulation_d;
    this.product = product;
    this.pantoneCount = pantoneCount;

    this.isDouble = isDouble;
  }

  /**
   * Finds how many times a start sheet must be halved to fit the machine. The sheet is turned so
   * height ≥ width, then the height is halved (rounding up) and the sheet turned again, doubling
   * the count, until isMatching accepts it. Example: 1000×700 becomes 500×700 swapped to 700×500
   * (count 2). If that matches, the result is 2 pieces of 700×500 with the clapper taken off the
   * width. The loop stops only when isMatching becomes true.
   */
  public static Pair<Integer, Format> worksheetCuttingCount(Format startPaperFormat,
                                                            PrintingMachine printingMachine) throws CalculatorException {
    int sheetsAfterCuttings = 1;
    Format cuttingFormat = startPaperFormat.clone();
    if (cuttingFormat.height < cuttingFormat.width) {
      cuttingFormat.swap();
    }
    // Halving rounds odd heights up, so 701 becomes 351, not 350.
    while (!cuttingFormat.isMatching(printingMachine.paperFormat)) {
      cuttingFormat.height = cuttingFormat.height % 2 == 0 ? cuttingFormat.height / 2 : cuttingFormat.height / 2 + 1;
      cuttingFormat.swap();
      sheetsAfterCuttings *= 2;
    }
    // The final turn ensures the clapper margin is always taken from the shorter side.
    if (cuttingFormat.height < cuttingFormat.width) {
      cuttingFormat.swap();
    }
    cuttingFormat.width -= printingMachine.clapper;
    return new Pair<Integer, Format>(sheetsAfterCuttings, cuttingFormat);
  }

  /**
   * Returns a one-element list holding the result of worksheetCuttingCount for the same inputs.
   */
  public static List<Pair<Integer, Format>> possibleCuttingFormats(Format startPaperFormat,
                                                                   PrintingMachine printingMachine) throws CalculatorException {
    List<Pair<Integer, Format>> ans = new ArrayList<>();
    ans.add(worksheetCuttingCount(startPaperFormat, printingMachine));
    return ans;
  }

//     Количество пресс-форм на листе
  public Pair<Orientation, int[]> spreadsOnSheet(Format spreadFormat_d, PrintingMachine printingMachine) {
    // The outlet added around each spread depends on the product kind, checked in this order:
    // felling first, then mono picture, then multi picture.
    int outlet = 0;
    if (product.isFelling) {
      outlet = Factor.getValue(factors, "outlet", "type:felling_product").intValue();
    } else {
      if (product.isMonoPicture) {
        outlet = Factor.getValue(factors, "outlet", "type:mono_picture").intValue();
      } else {
        outlet = Factor.getValue(factors, "outlet", "type:multi_picture").intValue();
      }
    }
    int tField =  printingMachine.techField;
    // The parameter shadows the field of the same name, so callers decide which spread format is
    // laid out. The spread grows by the outlet in both directions, while the sheet loses half the
    // technical field from its height and the whole field from its width.
    Format newSpreadFormat = new Format(spreadFormat_d.height + outlet, spreadFormat_d.width + outlet);
    Format newSheetFormat = new Format(paper.format.height - tField / 2, paper.format.width - tField);

    int[] horizontal = new int[2];
    int[] vertical = new int[2];
    // Index 0 counts along the sheet height and index 1 along the width. "Vertical" lays the
    // spread rotated. Example: a 690×980 usable sheet and a 214×301 spread give horizontal 3×3=9
    // and vertical 2×4=8.
    horizontal[0] = newSheetFormat.height / newSpreadFormat.height;
    horizontal[1] = newSheetFormat.width / newSpreadFormat.width;
    vertical[0] = newSheetFormat.height / newSpreadFormat.width;
    vertical[1] = newSheetFormat.width / newSpreadFormat.height;

    int[] bestAlloc = horizontal;

    Orientation orient = Orientation.HORIZONTAL;

    // Strict comparison: on a tie the horizontal layout is kept. In the 9 against 8 example,
    // horizontal wins.
    if (mul(horizontal) < mul(vertical)) {
      bestAlloc = vertical;
      orient = Orientation.VERTICAL;
    }

    return new Pair<Orientation, int[]>(orient, bestAlloc);
  }

  //    Возможность тискать на себя
  public boolean isPrintingOnItself(int[] chrom, double sheets, OperationSet operations, PrintingMachine printingMachine) {
    // Any pantone, or one-sided VD or UF varnishing or lamination, rules out printing both sides
    // from the same plates.
    if (pantoneCount > 0) {
      return false;
    }
    if (operations.contains("vd_varnishing") && operations.get("vd_varnishing", "side").equals("one")) {
      return false;
    }
    if (operations.contains("uf_varnishing") && operations.get("uf_varnishing", "side").equals("one")) {
      return false;
    }
    if (operations.contains("lamination") && operations.get("lamination", "side").equals("one")) {
      return false;
    }
    // Only offset machines can qualify. The layout is computed before the zero check and is used
    // only for its first count.
    if (printingMachine.type.equalsIgnoreCase("offset")) {
      Pair<Orientation, int[]> layout = spreadsOnSheet(spreadFormat_d, printingMachine);
      if (sheets == 0) {
        return false;
      }
      double eps = 1e-5;
      // Qualifies when 0.5/sheets is within 1e-5 of a whole number. A sheet fraction of 0.5 gives
      // 1 and 0.25 gives 2, so both pass, while 0.3 gives 1.67 and fails. The layout must then
      // have an even, non-zero count along the sheet height, and both sides must carry ink (mul of
      // chrom non-zero).
      if (Math.abs(Math.rint(0.5 / sheets) - 0.5 / sheets) < eps) {
        if (layout.second[0] != 0 && layout.second[0] % 2 == 0 && mul(chrom) != 0) {
          return true;
        } else {
          return false;
        }
      }
      return false;
    } else {
      return false;
    }
  }

  public String itselfPrintingInfo(int[] chrom, double sheets, OperationSet operations, PrintingMachine printingMachine) {
    // Only the fractional part of the sheet count is tested. For 2.5 sheets the check sees 0.5,
    // and on success the text reads like "0.5 from 2.5" after rounding to 3 places. Otherwise it
    // is an empty string.
    boolean ok = isPrintingOnItself(chrom, sheets - (int)sheets, operations, printingMachine);
    if (ok) {
      return CalculationResult.round((sheets - (int)sheets), 3) + " from " + CalculationResult.round(sheets, 3);
    }
    return "";
  }

  //  Количество листов для печати тиража
  public double sheetsOnProduct(int spreads, Format spreadFormat_d, PrintingMachine printingMachine) {
    // Divides spreads per copy by spreads per sheet. Example: 8 spreads on a 3×3 layout gives 8/9
    // ≈ 0.889 sheets.
    int[] alloc = spreadsOnSheet(spreadFormat_d, printingMachine).second;
    if (alloc[0] != 0 && alloc[1] != 0) {
      return (double) spreads / mul(alloc);
    } else {
      // When either layout count is zero the spread does not fit. The huge value 1e6 then drives
      // every dependent quantity and price very high, without dividing by zero.
      return 1e6;
    }
  }

  /*
  Возвращает количество бумаги с учётом отходов
  и бумаги на приладку
   */
  private double paperQuantityHelper(int[] colors,
                                     int circulation,
                                     double sheets,
                                     int sheetsOver,
                                     double waste,
                                     int fittingCount,
                                     OperationSet operations,
                                     PrintingMachine printingMachine) {
    // Sums base sheets, waste proportional to colours, and fitting sheets. Example: colours {4,4},
    // circulation 1000, 1 sheet, waste 0.01, 1 fitting and 50 fitting sheets gives 1000 +
    // 8·1000·0.01 + 8·1·50 = 1480.
    double ans = sheets * circulation;
    ans += sum(colors) * (circulation * sheets * waste);
    boolean printOnItself = isPrintingOnItself(colors, sheets, operations, printingMachine);
    // The fitting term is computed in int arithmetic before the halving. An odd product loses its
    // remainder when printing on itself, and zero sheets adds no fitting at all.
    ans += (sheets > 0) ? sum(colors) * fittingCount * sheetsOver / (printOnItself ? 2 : 1) : 0;
    return  ans;
  }

  /*
   * Расчет затрат бумаги
   *
   * return quantity of paper
   */
  public int totalPaperQuantity(int[] colors,
                                int spreads,
                                OperationSet operations,
                                boolean isOptimization,
                                boolean isMonoPicture,
                                PrintingMachine printingMachine) {
    // For non-offset machines the base is simply circulation_d times sheets per copy, with no
    // waste or fitting.
    double sheets = sheetsOnProduct(spreads, spreadFormat_d, printingMachine);
    double totalPaperQuantity = 0;

    if (printingMachine.type.equalsIgnoreCase("offset")) {
      totalPaperQuantity += paperQuantityForPrintingOffset(colors, spreads, sheets, operations, isOptimization, isMonoPicture, printingMachine);
    }
    else {
      totalPaperQuantity += circulation_d * sheetsOnProduct(spreads, spreadFormat_d, printingMachine);
    }
    // The printing-only total is captured before the loop, so each operation's percentage
    // surcharge is based on printing paper and not on other operations' extra sheets.
    double printingPaper = totalPaperQuantity;
    for (Operation operation : operations) {
      totalPaperQuantity += getPaperForOperationFitting(operation, colors, spreads, sheets, printingPaper, operations, isOptimization, isMonoPicture, printingMachine);
    }
    //  Округление количества бумаги
    return (int) Math.ceil(totalPaperQuantity);
  }

  /**
   * Returns extra sheets needed to set up one finishing operation; names without a case add
   * nothing. UF varnishing, lamination and folding combine a fixed count with a percentage of
   * printing paper. VD varnishing scales its fixed count by sheets per copy when that exceeds 1.
   * Binding uses per-type counts and a percentage of circulation_d instead.
   */
  private double getPaperForOperationFitting(Operation operation,
                                             int[] colors,
                                             int spreads,
                                             Double sheetsOnProd,
                                             Double printingPaperCountOffset,
                                             OperationSet operations,
                                             boolean isOptimization,
                                             boolean isMonoPicture,
                                             PrintingMachine printingMachine) {
    double ans = 0;
    switch (operation.name) {
      case "uf_varnishing": {
        ans = Factor.getValue(factors, "fitting_paper_count", "operation:uf_varnishing").intValue();
        ans += printingPaperCountOffset * Factor.getValue(factors, "fitting_percentage", "operation:uf_varnishing") * 1e-2;
        break;
      }
      case "vd_varnishing": {
        ans = Factor.getValue(factors, "fitting_paper_count", "operation:vd_varnishing").intValue() * (sheetsOnProd > 1 ? sheetsOnProd : 1);
        break;
      }
      case "lamination": {
        ans = Factor.getValue(factors, "fitting_paper_count",  "operation:lamination").intValue();
        ans += printingPaperCountOffset * Factor.getValue(factors, "fitting_percentage", "operation:lamination") * 1e-2;
        break;
      }
      case "binding": {
        String type = operation.get("type");
        ans = Factor.getValue(factors, "fitting_product_count", "operation:binding", "type:" + type) * sheetsOnProd;
        ans += circulation_d * Factor.getValue(factors, "fitting_percentage", "operation:binding", "type:" + type) * 1e-2;
        break;
      }
      case "folding": {
        int spreadCountOnFoldingFitting = Factor.getValue(factors, "fitting_spread_count",  "operation:folding").intValue();
        // The integer division truncates: 10 fitting spreads over 4 spreads per copy gives 2
        // copies' worth of sheets. It gives 0 when spreads exceed the fitting count and throws
        // ArithmeticException for zero spreads.
        ans = (spreadCountOnFoldingFitting / spreads) * sheetsOnProduct(spreads, spreadFormat_d, printingMachine);
        ans += printingPaperCountOffset * Factor.getValue(factors, "fitting_percentage", "operation:folding") * 1e-2;
        break;
      }
      default: break;
    }
    return ans;
  }

  /**
   * Digital paper has no waste or fitting: circulation times sheets per copy.
   */
  public double paperQuantityForPrintingDigital(double sheetOnProduct) {
    return circulation_d * sheetOnProduct;
  }

  /**
   * Splits the job into a whole-sheet part and a remainder part, each priced by
   * paperQuantityHelper with its own waste rate and fitting count. Waste rates are looked up by
   * the quantity printed. At or below the minimum circulation threshold, both parts use the rate
   * for the rounded-up total.
   */
  public double paperQuantityForPrintingOffset(int[] colors,
                                               int spreads,
                                               double sheetsOnProd,
                                               OperationSet operations,
                                               boolean isOptimization,
                                               boolean isMonoPicture,
                                               PrintingMachine printingMachine) {
    int sheetsOver = Factor.getValue(factors, "fitting_paper_count", "machine:" + printingMachine.slug).intValue();
    double waste1 = Factor.getValue(factors, "waste", circulation_d, "operation:printing");
    // The remainder's waste is keyed by circulation times the fractional sheet only. For
    // circulation 1000 and 2.5 sheets, the lookup quantity is 500.
    double waste2 = Factor.getValue(factors, "waste", circulation_d * (sheetsOnProd - (int) sheetsOnProd), "operation:printing");
    if (circulation_d <= Factor.getValue(factors, "min_circulation_for_oprimal_waste").intValue()) {
      waste1 = waste2 = Factor.getValue(factors, "waste", circulation_d * Math.ceil(sheetsOnProd), "operation:printing");
    }
    int fittingCount1, fittingCount2;
    double nSheets1, nSheets2;

    // In the mono-picture branch with at least one whole sheet, wholeSheets is at least 1, so both
    // parts get exactly one fitting. Below one sheet, only the fraction is printed, with one
    // fitting.
    if (isMonoPicture) {
      if (sheetsOnProd < 1) {
        fittingCount1 = 0;
        fittingCount2 = 1;
        nSheets1 = 0;
        nSheets2 = sheetsOnProd;
      } else {
        double wholeSheets = Math.floor(sheetsOnProd);
        fittingCount1 = 1;
        fittingCount2 = wholeSheets > 0 ? 1 : 0;
        nSheets1 = wholeSheets;
        nSheets2 = sheetsOnProd - (int) sheetsOnProd;
      }
    } else {
      if (sheetsOnProd < 1) {
        fittingCount1 = 0;
        fittingCount2 = 1;
        nSheets1 = 0;
        nSheets2 = sheetsOnProd;
      } else {
        // Every whole sheet needs its own fitting: 2.5 sheets gives 2 fittings for 2 sheets.
        fittingCount1 = (int) sheetsOnProd;
        nSheets1 = fittingCount1;
        if (isOptimization) {
          // With optimisation, the remainder keeps its true fraction (0.5), but its fitting count
          // comes from getFittingSheetCount. Without it, a non-zero fraction is printed as one
          // full sheet with one fitting.
          fittingCount2 = getFittingSheetCount(sheetsOnProd);
          nSheets2 = sheetsOnProd - (int) sheetsOnProd;
        } else {
          fittingCount2 = (sheetsOnProd - (int) sheetsOnProd > 0) ? 1 : 0;
          nSheets2 = fittingCount2;
        }
      }
    }

    return paperQuantityHelper(colors, circulation_d, nSheets1, sheetsOver, waste1, fittingCount1, operations, printingMachine) +
            paperQuantityHelper(colors, circulation_d, nSheets2, sheetsOver, waste2, fittingCount2, operations, printingMachine);
  }

  /**
   * Returns a new two-side colour count without changing the input. Printing on itself sets both
   * sides to the larger count, so {4,1} becomes {4,4}. A machine without containsWd adds one
   * colour per varnished VD side.
   */
  public int[] updateChrom(PrintingMachine machine, int[] colors, OperationSet operations, double sheets) {
    int[] nColors = new int[2];
    nColors[0] = colors[0];
    nColors[1] = colors[1];
    if (isPrintingOnItself(colors, sheets - (int) sheets, operations, machine)) {
      // After the first assignment both reads see the same maximum, so both sides end up equal.
      nColors[0] = max(nColors);
      nColors[1] = max(nColors);
    }
    if (!machine.containsWd && operations.contains("vd_varnishing")) {
      nColors[0] += 1;
      if (operations.get("vd_varnishing").get("side").equals("two")) {
        nColors[1] += 1;
      }
    }
    return nColors;
  }

  /**
   * Adds sheetsOnProd to itself until the sum is within 1e-6 of a whole number and returns that
   * whole value. For 2.5 it stops at 5.0 and returns 5, and whole inputs return themselves. If 100
   * additions never land on a whole number, it returns 1.
   */
  private int getFittingSheetCount(double sheetsOnProd) {
    double accum = sheetsOnProd;
    int iter = 0;
    for (; Math.abs(accum - (int) accum) > 1e-6 && iter < 100; ++iter, accum += sheetsOnProd) ;
    if (iter < 100) {
      return (int) accum;
    } else {
      return 1;
    }
  }

  /*
   * Расчёт прогонов листов при печати
   *
   * return number of sheet runs
   */
  private long worksheetRunsHelp(int[] colors,
                                 OperationSet operations,
                                 int spreads,
                                 boolean isOptimization,
                                 boolean isMonoPicture,
                                 PrintingMachine machine) {
    // Offset runs are passes per side times offset paper. A side's passes are its colours over the
    // machine's print sections, rounded up, so {4,4} on a 4-section press gives 2 passes. The
    // product is truncated to int.
    if (machine.type.equalsIgnoreCase("offset")) {
      double sheetRuns = 0;
      for (int color : colors) {
        sheetRuns += Math.ceil((double) color / machine.printSectionsCount);
      }
      return (int) (sheetRuns * paperQuantityForPrintingOffset(colors,
              spreads,
              sheetsOnProduct(spreads, spreadFormat_d, machine),
              operations,
              isOptimization,
              isMonoPicture,
              machine));
    }
    // Digital counts one run per sheet, doubled when both sides carry ink. Other machine types
    // give 0.
    if (machine.isType("digital")) {
      double s = sheetsOnProduct(spreads, spreadFormat_d, machine);
      if (mul(colors) == 0) {
        return (int) (circulation_d * s);
      } else {
        return 2 * (long) (circulation_d * s);
      }
    }
    return 0;
  }

  public long worksheetRuns(int[] colors,
                            OperationSet operations,
                            int spreads,
                            boolean isOptimization,
                            boolean isMonoPicture,
                            PrintingMachine printingMachine) {
    // No ink on either side means no runs, whatever the machine.
    if (sum(colors) == 0) {
      return 0;
    }
    return worksheetRunsHelp(colors, operations, spreads, isOptimization, isMonoPicture, printingMachine);
  }

  public double totalTime(int[] colors,
                          OperationSet operations,
                          int spreads,
                          boolean isOptimization,
                          boolean isMonoPicture,
                          PrintingMachine machine) {
    // Time is runs divided by the speed factor, plus pantone washing, fitting time and VD varnish
    // fitting. Only offset machines get a non-zero time, which printPrice multiplies by the
    // machine's hour cost.
    if (machine.type.equalsIgnoreCase("offset")) {
      double speed = Factor.getValue(factors, "speed", "material:" + paper.type, "machine:" + machine.slug, "operation:printing").intValue();
      double worksheetRuns = worksheetRunsHelp(colors, operations, spreads, isOptimization, isMonoPicture, machine);
      double time = worksheetRuns / speed;
      if (pantoneCount > 0) {
        time += Factor.getValue(factors, "time", "operation:pantone_washing");
      }

      double sheetsOnProd = sheetsOnProduct(spreads, spreadFormat_d, machine);

      // The mono-picture case charges one fitting per colour and tests printing on itself with the
      // full sheet count, not the fraction.
      if (isMonoPicture) {
        double fitTime = sum(colors) * Factor.getValue(factors, "fitting_time", "machine:" + machine.slug);
        if (isPrintingOnItself(colors, sheetsOnProd, operations, machine)) {
          fitTime /= 2;
        }
        time += fitTime;
      } else {
        // Whole sheets pay a full fitting per colour, while the remainder pays in proportion to
        // its fraction. Example: colours {4,0}, 2.5 sheets and fitting 0.25 give 4·2·0.25=2 plus
        // 4·0.5·0.25=0.5, with the 0.5 halved when printing on itself.
        double fitTime1 = sum(colors) * Math.floor(sheetsOnProd) * Factor.getValue(factors, "fitting_time", "machine:" + machine.slug);
        double fitTime2 = sum(colors) * (sheetsOnProd - (int) sheetsOnProd) * Factor.getValue(factors, "fitting_time", "machine:" + machine.slug);
        if (isPrintingOnItself(colors, sheetsOnProd - (int) sheetsOnProd, operations, machine)) {
          fitTime2 /= 2;
        }
        time += fitTime1 + fitTime2;
      }

      if (operations.contains("vd_varnishing")) {
        // VD varnish fitting is charged once per varnished side, at a rate keyed by varnish type.
        int sides = operations.get("vd_varnishing").get("side").equals("two") ? 2 : 1;
        String type = operations.get("vd_varnishing").get("type");
        time += sides * Factor.getValue(factors, "fitting_time", "operation:vd_varnishing", "type:" + type);
      }

      return time;
    }
    return 0;
  }

  public double printPrice(int[] colors,
                             OperationSet operations,
                             int spreads,
                             boolean isOptimization,
                             boolean isMonoPicture,
                             PrintingMachine printingMachine) {
    double cost = 0;
    // An inkless job costs nothing on any machine.
    if (sum(colors) == 0) {
      return 0.0;
    }
    if (printingMachine.type.equalsIgnoreCase("offset")) {
      // The hour rate is truncated to an int before multiplying the time from totalTime.
      int hourCost = Factor.getValue(factors, "hour_cost", "machine:" + printingMachine.slug).intValue();
      cost = totalTime(colors, operations, spreads, isOptimization, isMonoPicture, printingMachine);
      cost *= hourCost;
      return cost;
    } else if (printingMachine.type.equalsIgnoreCase("digital")) {
      // The sheet count is truncated, and a second side is charged a fitting only when both sides
      // carry ink.
      int sheets = (int) (circulation_d * sheetsOnProduct(spreads, spreadFormat_d, printingMachine));
      int sides = 1;
      if (mul(colors) > 0) {
        sides++;
      }
      cost = sides * Factor.getValue(factors, "fitting_cost", "operation:digital_printing");
      // Each side's colour count maps to a rate bucket: 1 stays 1, more than 1 uses the 4-colour
      // rate, and 0 adds no run cost. Example: {4,1} over 300 sheets costs the fittings plus 300
      // times the sum of the chrom:4 and chrom:1 rates.
      int chrome1 = 0;
      int chrome2 = 0;
      if (colors[0] == 1) {
        chrome1 = 1;
      }
      if (colors[0] > 1) {
        chrome1 = 4;
      }
      if (colors[1] == 1) {
        chrome2 = 1;
      }
      if (colors[1] > 1) {
        chrome2 = 4;
      }
      double costColor1 = 0;
      double costColor2 = 0;
      if (chrome1 > 0) {
        costColor1 = Factor.getValue(factors, "cost", sheets, "operation:paint_run", "machine:" + printingMachine.slug, "chrom:" + chrome1);
      }
      if (chrome2 > 0) {
        costColor2 = Factor.getValue(factors, "cost", sheets, "operation:paint_run", "machine:" + printingMachine.slug, "chrom:" + chrome2);
      }
      // Each printed side takes one run per sheet at its own colour rate.
      cost += sheets * (costColor1 + costColor2);
      return cost;
    }
    return cost;
  }

  /**
   * Adds digital costs on top of the offset total as they are, without any minimum. If no part is
   * offset, ans stays 0 and min_print_cost is never applied.
   */
  public static double fixPrintPrice(List<CalculationResult.PartResult> partList, List<Factor> factors) {
    double ans = 0;
    double minCost = Factor.getValue(factors, "min_print_cost");
    double offsetCost = 0;
    for (CalculationResult.PartResult p : partList) {
      if (p.machine.type.equals("offset")) {
        // The minimum is applied to the whole offset total, not to each part separately. With a
        // minimum of 100 and parts of 30 and 50, the total is 100. Machine types are matched
        // case-sensitively here.
        offsetCost += p.printingCost;
        ans = Math.max(offsetCost, minCost);
      }
    }
    for (CalculationResult.PartResult p : partList) {
      if (p.machine.type.equals("digital")) {
        ans += p.printingCost;
      }
    }
    return ans;
  }

  /*
   * Расчет стоимости использованных материалов:
   *      бумага, формы, краски
   *
   * return price of printing materials
   */
  public ResultTree printingMaterialCost(OperationSet operations,
                                         int[] colors,
                                         int spreads,
                                         boolean isOptimization,
                                         boolean isMonoPicture,
                                         PrintingMachine printingMachine,
                                         int pantoneCount) throws CalculatorException {
    // Sheet runs come from worksheetRunsHelp and drive the chemicals cost; only offset machines
    // get form, chemicals and pantone entries.
    long sheetRuns = worksheetRunsHelp(colors, operations, spreads, isOptimization, isMonoPicture, printingMachine);

    double sheets = sheetsOnProduct(spreads, spreadFormat_d, printingMachine);

    ResultTree materials = new ResultTree("materials");

    if (printingMachine.type.equalsIgnoreCase("offset")) {
      // Whole-sheet forms are one set per colour per whole sheet. The mono-picture case needs one
      // set if there is at least one whole sheet, else none.
      double formCost1 = sum(colors) * (isMonoPicture ? (Math.floor(sheets) == 0 ? 0 : 1) : Math.floor(sheets)) * Factor.getValue(factors, "cost", "resource:form", "machine:" + printingMachine.slug);
      // The remainder needs one more set per colour when there is a fractional sheet. It is halved
      // when the remainder prints on itself, and dropped for mono pictures that already have a
      // whole sheet.
      double formCost2 = sum(colors) * (sheets - (int) sheets > 0 ? 1 : 0) * Factor.getValue(factors, "cost", "resource:form", "machine:" + printingMachine.slug);
      if (isPrintingOnItself(colors, sheets - (int) sheets, operations, printingMachine)) {
        formCost2 /= 2;
      }
      if (isMonoPicture && (int) sheets > 0) {
        formCost2 = 0;
      }
      double chemCost =  sheetRuns * Factor.getValue(factors, "cost", "operation:paint_run", "machine:" + printingMachine.slug);
      materials.add("form", formCost1 + formCost2);
      materials.add("chemicals", chemCost);
      if (pantoneCount > 0) {
        double pantoneCost = pantoneCount *  Factor.getValue(factors, "cost",  "resource:pantone");
        materials.add("pantone", pantoneCost);
      }
    }


    // Paper is charged for every machine type. Quantity times cost per thousand gives the base,
    // which is then scaled by a markup factor. Example: 1481 sheets at 5000 per thousand gives
    // 7405 before markup.
    double paperCost = totalPaperQuantity(colors, spreads, operations, isOptimization, isMonoPicture, printingMachine) * paper.cost1000 / 1000.0;
    paperCost *= Factor.getValue(factors, "cost_extra", "material:paper");
    materials.add("paper", paperCost);
    return materials;
  }

  @Deprecated
  public static boolean isDoubleFormat(List<Factor> factors, Format spreadFormat, OperationSet operations) {
    boolean isDouble = false;
    if (operations.contains("folding")) {
      Format minFoldingFormat = new Format(Factor.getAttribute(factors, "folding", "min_format"));
      isDouble = isDouble || spreadFormat.height < minFoldingFormat.height;
    }
    if (operations.check("binding", "type", "brace")) {
      Format minBraceBindingFormat = new Format(Factor.getAttribute(factors, "brace_binding", "min_format"));
      isDouble = isDouble || spreadFormat.height < minBraceBindingFormat.height;
    }
    return isDouble;
  }

  public Pair<ResultTree, ResultTree> operationAndMaterialCostBlock(OperationSet operations,
                                                                    int[] colors,
                                                                    int spreads,
                                                                    PrintingMachine printingMachine,
                                                                    double weight) throws CalculatorException {
    // Layout and sheet counts are computed once and shared by every operation in the loop.
    // Operations without a branch add nothing to either tree.
    Pair<Orientation, int[]> allocation = spreadsOnSheet(spreadFormat_d, printingMachine);
    double sheets = sheetsOnProduct(spreads, spreadFormat_d, printingMachine);
    double sheetsOnCirculation = sheets * circulation_d;
    int spreadsOnCirculation = spreads * circulation_d;
    ResultTree operPrice = new ResultTree("operations");
    ResultTree materPrice = new ResultTree("materials");
    for (Operation operation : operations) {
      String name = operation.name;
      Map<String, String> params = operation.parameters;
      Double operCost = null;
      Double matCost = null;
      ResultTree curOper = null;

//        Фальцовка
      if (name.equals("folding")) {
        operCost = Factor.getValue(factors, "cost_min", "operation:folding", "count:" + params.get("value"));
        // Carton, or paper above the density limit, is folded by hand, priced per copy on
        // circulation rather than circulation_d. Either path keeps the fold-count minimum as a
        // base.
        if (paper.is(PrintingMaterial.CARTON) || (paper.density > Factor.getValue(factors, "max_density", "operation:folding"))) {
          operCost += spreads * circulation * Factor.getValue(factors, "cost", "operation:hand_folding");
          curOper = new ResultTree("hand_folding", operCost);
        } else {
          operCost += spreadsOnCirculation * Factor.getValue(factors, "cost", "operation:folding", "count:" + params.get("value"));
          curOper = new ResultTree(name, operCost);
        }
      }
//        Резка
      if (name.equals("cutting")) {
        double complexity = Factor.getValue(factors, "complexity", paper.density, "operation:cutting");
        double oneCuttingCost = Factor.getValue(factors, "cost", "operation:cutting");

        // Cuts per sheet are 2·(rows+columns−2)+4, so a 3×3 layout needs 12 cuts. This is
        // multiplied by sheets on circulation, unit cost and a density-based complexity.
        operCost = (2 * (sum(allocation.second) - 2) + 4) * sheetsOnCirculation * oneCuttingCost * complexity;

        if (isDouble) {
          operCost += circulation_d * Factor.getValue(factors, "cost", "operation:double_cutting");
        }
        if (operCost != null) {
          curOper = new ResultTree(name, operCost);
        }
      }


//        Биговка
      if (name.equals("creasing")) {
        double fittingCost = Factor.getValue(factors, "fitting_cost", "operation:creasing");
        double oneCreasingCost = Factor.getValue(factors, "cost", "operation:creasing");
        int foldingCount = product.foldingCount;
        // Creases per sheet are the spreads along the sheet width for horizontal layouts, or along
        // the height for vertical ones, times the product's fold count. The sheet total is rounded
        // up, then one fitting cost is added.
        if (allocation.first == Orientation.HORIZONTAL) {
          operCost = oneCreasingCost * Math.ceil(sheetsOnCirculation) * allocation.second[1] * foldingCount;
        } else {
          operCost = oneCreasingCost * Math.ceil(sheetsOnCirculation) * allocation.second[0] * foldingCount;
        }
        operCost += fittingCost;
        curOper = new ResultTree(name, operCost);
      }

//        Лак
      if (name.equals("vd_varnishing")) {
        double costKg = Factor.getValue(factors, "cost", "resource:vd_varnish", "type:" + operations.get("vd_varnishing").get("type"));
        // Area is sheets on circulation times sheet height times width over 1e6. Varnish cost is
        // price per kg times consumption times area over 1e3.
        double area = sheetsOnCirculation * paper.format.height * paper.format.width / 1e6;
        double charge = Factor.getValue(factors, "consumption", "resource:vd_varnish", "material:" + paper.type);
        matCost = costKg * charge * area / 1e3;
        if (operations.check("vd_varnishing", "selected", "true")) {
          matCost += Factor.getValue(factors, "cost", "operation:cutting", "resource:rubber");
        }
        if (operations.check("vd_varnishing", "side", "two")) {
          // Doubling comes after the rubber surcharge, so a selected two-sided job pays rubber
          // twice.
          matCost *= 2;
        }
        materPrice.add("vd_varnish", matCost);
      }
//        Лак
      if (name.equals("uf_varnishing")) {
        double minOperCost = Factor.getValue(factors, "cost_min", "operation:uf_varnishing");
        // UF pricing uses a per-run rate looked up by the rounded-up sheet count, or by
        // circulation_d when the varnish is selected. The run cost is charged per side, with a
        // floor at the operation minimum.
        double paperCount = Math.ceil(sheetsOnCirculation);
        int sides = operation.check("side", "two") ? 2 : 1;
        double costPerRun = Factor.getValue(factors, "cost", paperCount, "operation:uf_varnishing_run");
        if (operation.getBool("selected")) {
          costPerRun = Factor.getValue(factors, "cost", circulation_d, "operation:uf_varnishing_run");
        }
        operCost = paperCount * costPerRun * sides;
        operCost = Math.max(operCost, minOperCost);
        // When the delivery lookup returns null, the operation is a single value. Otherwise it
        // becomes a subtree with separate operation and delivery entries.
        if (Factor.getValue(factors, "delivery", weight, "operation:uf_varnishing") == null) {
          curOper = new ResultTree(name, operCost);
        } else {
          curOper = new ResultTree(name);
          curOper.add("operation", operCost);
          curOper.add("delivery", Factor.getValue(factors, "delivery", weight, "operation:uf_varnishing"));
        }

        if (operation.getBool("selected")) {
          matCost = Factor.getValue(factors, "cost", "resource:film");
          // Film is charged per sheet of one copy, rounded up, per side, not per sheet on
          // circulation.
          matCost *= Math.ceil(sheets) * sides;
          materPrice.add("film", matCost);
        }

        double costKg = Factor.getValue(factors, "cost", "resource:uf_varnish", "type:" + operations.get("uf_varnishing").get("type"));
        double area = sheetsOnCirculation * paper.format.height * paper.format.width / 1e6;

        double consumption = Factor.getValue(factors, "consumption", "resource:uf_varnish");
        double varnishCost = costKg * consumption * area / 1000;
        if (operations.get("uf_varnishing").get("side").equals("two")) {
          varnishCost *= 2;
        }
        materPrice.add("uf_varnish", varnishCost);
      }
//        Кашировка/Ламинация
      if (name.equals("lamination")) {
        // Lamination runs are charged per sheet on circulation. Film length per sheet uses the
        // longer sheet side unless that exceeds the roll maximum, then the shorter side, in
        // thousandths. Example: 700×1000 with a 800 maximum uses 700, giving 0.7.
        operCost = sheetsOnCirculation * Factor.getValue(factors, "cost", "operation:lamination");
        curOper = new ResultTree(name, operCost);
        int sides = 1;
        if (operations.get("lamination").get("side").equals("two")) {
          sides = 2;
        }
        double ratio = Factor.getValue(factors, "ratio", "resource:laminat");
        double maxLen = Factor.getValue(factors, "max_length", "resource:laminat");
        double len = max(paper.format.asArray());

        if (len > maxLen) {
          len = min(paper.format.asArray());
        }

        len /= 1e3;

        String type = operations.get("lamination").get("type");
        double costPerMeter = Factor.getValue(factors, "cost", "resource:laminat", "type:" + type);
        matCost = costPerMeter * len * ratio * sides * sheetsOnCirculation;
        double minCost = Factor.getValue(factors, "cost_min", "resource:laminat", "type:" + type);

        // Film cost is per-length price times length, ratio, sides and sheets, floored at the
        // type's minimum.
        materPrice.add("laminat", Math.max(minCost, matCost));
      }


      if (name.equals("felling")) {
        double maxBladeLength = Factor.getValue(factors, "max_blade_length");
        double bladeCostForMeter = Factor.getValue(factors, "cost", "resource:blade");
        double oneBeatCost = Factor.getValue(factors, "cost", "operation:felling");

        Double bestBeatCost = null, bestBladeCost = null;

        if (!operation.getBool("custom")) {
          // The blade length is the spread perimeter in thousandths. The number of products per
          // stamp is capped by spreads per sheet and by how many perimeters fit in the maximum
          // blade length.
          double bladeLength = 2 * sum(spreadFormat.asArray()) / 1e3;

          int spreadsOnSheet = mul(allocation.second);

          int maxProdsOnStamp = Math.min(spreadsOnSheet, (int)(maxBladeLength / bladeLength));

          // Each candidate count is tried, and the cheapest blade-plus-beating total wins. Ties
          // keep the first candidate seen in the set's iteration order.
          List<Integer> possibleCounts = getPossibleProdsOnStamp(allocation.second, maxProdsOnStamp);

          double best = Double.MAX_VALUE;

          for (int prodOnStamp : possibleCounts) {
            double bladeCost = bladeLength * prodOnStamp * bladeCostForMeter;
            // Beatings are rounded-up sheets on circulation times spreads per sheet, over products
            // per stamp. More products per stamp means fewer beatings but a longer, costlier
            // blade.
            double beatingCost = oneBeatCost * (Math.ceil(sheetsOnCirculation) * spreadsOnSheet / prodOnStamp);

            // Complexity starts at 1, and each applicable factor adds its excess over 1. Factors
            // of 1.2 and 1.1 give 1.3, not 1.32.
            double complexity = 1.0;
            complexity += (Factor.getValue(factors, "complexity", prodOnStamp, "operation:felling") - 1);
            if (paper.is(PrintingMaterial.PAPER)) {
              complexity += (Factor.getValue(factors, "complexity", paper.density, "operation:felling", "material:paper") - 1);
            }
            if (paper.is("corrugated_carton") || paper.is("gash") || paper.is("bookbinding_carton")) {
              complexity += (Factor.getValue(factors, "complexity", "operation:felling", "material:" + paper.type) - 1);
            }
            beatingCost *= complexity;

            if (best > bladeCost + beatingCost) {
              best = bladeCost + beatingCost;
              bestBeatCost = beatingCost;
              bestBladeCost = bladeCost;
            }
          }
        } else {
          // A custom stamp takes its product count from the operation. Beating is priced per
          // spread on circulation, and the blade cost is either the given cost or computed from
          // the product format rather than the spread format.
          int prodOnStamp = operation.getInt("count");
          double complexity = 1.0;
          complexity += (Factor.getValue(factors, "complexity", prodOnStamp, "operation:felling") - 1);
          if (paper.is(PrintingMaterial.PAPER)) {
            complexity += (Factor.getValue(factors, "complexity", paper.density, "operation:felling", "material:paper") - 1);
          }
          if (paper.is("corrugated_carton") || paper.is("gash") || paper.is("bookbinding_carton")) {
            complexity += (Factor.getValue(factors, "complexity", "operation:felling", "material:" + paper.type) - 1);
          }

          bestBeatCost = spreadsOnCirculation * oneBeatCost * complexity;

          // Only an empty cost string triggers computing the blade.
          if (params.get("cost").equals("")) {
            double bladeLength = 2 * sum(format.asArray()) / 1e3;
            bestBladeCost = bladeLength * prodOnStamp * bladeCostForMeter;
          } else {
            bestBladeCost = operation.getDouble("cost");
          }
        }

        if (bestBeatCost != null) {
          // Felling is charged as the beating cost plus a fixed minimum.
          operCost = bestBeatCost + Factor.getValue(factors, "cost_min", "operation:felling");
          curOper = new ResultTree(name, operCost);
        }
        if (bestBladeCost != null) {
          // A positive blade cost is floored at the stamp minimum; zero or negative is recorded as
          // 0.
          if (bestBladeCost > 0) {
            materPrice.add("stamp", Math.max(bestBladeCost, Factor.getValue(factors, "cost_min", "resource:stamp")));
          } else {
            materPrice.add("stamp", 0.0);
          }
        }
      }

      if (curOper != null) {
        operPrice.add(curOper);
      }
    }
    return new Pair<>(operPrice, materPrice);
  }


  //    Операции, печатные материалы
  public Pair<ResultTree, ResultTree> operationAndMaterialCostCommon(OperationSet operations,
                                       int spreads,
                                       double sheets,
                                       int[] allocation,
                                       double weight) throws CalculatorException {
    ResultTree operPrice = new ResultTree("operations");
    ResultTree materPrice = new ResultTree("materials");
    for (Operation operation : operations) {
      String name = operation.name;
      Map<String, String> params = operation.parameters;
      Double operCost = null;
      Double matCost = null;
      ResultTree curOper = null;
      if (name.equals("selection")) {
        double fittingCost = Factor.getValue(factors, "fitting_cost", "operation:selection");
        // The per-selection rate is looked up by total spreads on circulation, then charged per
        // spread plus a fitting cost.
        double oneSelectionCost = Factor.getValue(factors, "cost", spreads * circulation, "operation:selection");
        operCost = fittingCost + oneSelectionCost * Math.ceil(spreads * circulation);
        curOper = new ResultTree(name, operCost);
      }
//        Скрепление
      if (name.equals("binding")) {
        String type = params.get("type");
        int spreadsOnSheet;
        switch (type) {
          case "spring":
            operCost = circulation * Factor.getValue(factors, "cost", "operation:binding", "type:spring");
            // Spring length is the spread height over 100, charged per copy times a consumption
            // factor.
            double len = spreadFormat.height / 100.0;
            materPrice.add("spring", Factor.getValue(factors, "cost", "resource:spring") * len * circulation * Factor.getValue(factors, "consumption", "resource:spring"));
            curOper = new ResultTree(name, operCost);
            break;
          case "brace":
            // The brace minimum and unit cost are both keyed by page count, taken as spreads times
            // 4.
            double minOperCost = Factor.getValue(factors, "cost_min", spreads * 4, "operation:binding", "type:" + type);
            double costOne = Factor.getValue(factors, "cost", spreads * 4, "operation:binding", "type:" + type);
            operCost = minOperCost + costOne * circulation_d;
            curOper = new ResultTree(name, operCost);
            break;
          case "pva_glue":
            operCost = circulation * Factor.getValue(factors, "cost", spreads, "operation:binding", "type:pva_glue");
            curOper = new ResultTree(name, operCost);
            break;
          case "package":
            operCost = circulation * Factor.getValue(factors, "cost", "operation:binding", "type:package");
            curOper = new ResultTree(name, operCost);
            double picalo = Factor.getValue(factors, "cost", "resource:picalo");
            double handle = Factor.getValue(factors, "cost", "resource:package_handle");
            // Each package takes four units of the material charged as picalo and one handle.
            materPrice.add("picalo", 4.0 * picalo * circulation);
            materPrice.add("handle", handle * circulation);
            break;
          case "termo_glue":
            spreadsOnSheet = mul(allocation);
            // With no spreads per sheet the thermal binding is skipped entirely. The continue
            // moves to the next operation, so nothing from this one is added.
            if (spreadsOnSheet == 0) {
              continue;
            }
            int sheetSpreads = spreads * circulation;
            double selectionCost = sheetSpreads * Factor.getValue(factors, "cost", sheetSpreads, "operation:selection");
            // Thermal binding bundles selection, three cuts per copy at density complexity,
            // binding by circulation and delivery by weight into one "binding" subtree.
            double cuttingCost = 3 * circulation * Factor.getValue(factors, "cost", "operation:cutting") * Factor.getValue(factors, "complexity", paper.density, "operation:cutting");
            double termoGlueBindingCost = circulation * Factor.getValue(factors, "cost", circulation, "operation:binding",  "type:" + type);
            curOper = new ResultTree("binding");
            curOper.add("selection", selectionCost);
            curOper.add("cutting", cuttingCost);
            curOper.add("binding", termoGlueBindingCost);
            curOper.add("delivery", Factor.getValue(factors, "delivery", weight, "operation:binding", "type:" + type));
            break;
          default:
            throw new CalculatorException("Unknown binding type: " + type);
        }
      }

      if (name.equals("perforation")) {
        double minOperCost = Factor.getValue(factors, "cost_min", "operation:perforation");
        double costOne = Factor.getValue(factors, "cost", "operation:perforation");
        double spreadsPerOneBit = Factor.getValue(factors, "spread_count", "operation:perforation");
        // Perforation charges one hit per spread_count spreads on circulation, plus a minimum. The
        // division is in floating point, so partial hits count.
        operCost = minOperCost + (spreads * circulation / spreadsPerOneBit) * costOne;
        curOper = new ResultTree(name, operCost);
      }

      if (name.equals("boring")) {
        double minOperCost = Factor.getValue(factors, "cost_min", "operation:boring");
        double costOne = Factor.getValue(factors, "ratio", "operation:boring");
        double complexity = Factor.getValue(factors, "complexity", paper.density, "operation:boring");
        // The boring rate comes from the ratio factor, scaled by density complexity and added to a
        // minimum.
        operCost = minOperCost + circulation * costOne * complexity;
        curOper = new ResultTree(name, operCost);
      }

      if (name.equals("impression")) {
        double minOperCost = Factor.getValue(factors, "cost_min", "operation:impression");
        operCost = circulation * operation.getInt("times") * Factor.getValue(factors, "cost", "operation:impression");
        operCost = Math.max(minOperCost, operCost);
        curOper = new ResultTree(name);
        curOper.add("operation", operCost);
        curOper.add("delivery", Factor.getValue(factors, "delivery", weight, "operation:impression"));
        // The cliche is the impression format grown by 1 on each side. Its area is priced at a
        // rate looked up by that area and floored at the cliche minimum. Example: 50×30 becomes
        // 51×31, an area of 1581.
        Format clicheFormat = new Format(operations.get("impression").get("format"));
        clicheFormat.height += 1;
        clicheFormat.width += 1;
        double square = mul(clicheFormat.asArray());
        double minCost = Factor.getValue(factors, "cost_min", "resource:cliche");
        double cost = square * Factor.getValue(factors, "cost", square, "resource:cliche");
        materPrice.add("cliche", Math.max(minCost, cost));
      }

      if (name.equals("stamping")) {
        // Stamping reuses the impression minimum and rate but its own delivery lookup. Its cliche
        // gets an extra percentage surcharge before the same minimum.
        double minOperCost = Factor.getValue(factors, "cost_min", "operation:impression");
        operCost = circulation * operation.getInt("times") * Factor.getValue(factors, "cost", "operation:impression");
        operCost = Math.max(minOperCost, operCost);
        curOper = new ResultTree(name);
        curOper.add("operation", operCost);
        curOper.add("delivery", Factor.getValue(factors, "delivery", weight, "operation:stamping"));
        Format clicheFormat = new Format(operations.get("stamping").get("format"));
        clicheFormat.height += 1;
        clicheFormat.width += 1;
        double square = mul(clicheFormat.asArray());
        double minCost = Factor.getValue(factors, "cost_min", "resource:cliche");
        double cost = square * Factor.getValue(factors, "cost", square, "resource:cliche");
        cost += cost * Factor.getValue(factors, "percentage", "operation:stamping");
        materPrice.add("cliche", Math.max(minCost, cost));
      }

      if (name.equals("counting_of_pages")) {
        // Page counting is priced per thousand sheets on circulation, floored at its minimum.
        operCost = sheets * circulation / 1000.0 * Factor.getValue(factors, "cost", "operation:counting_of_pages");
        operCost = Math.max(operCost, Factor.getValue(factors, "cost_min", "operation:counting_of_pages"));
        curOper = new ResultTree(name, operCost);
      }

      if (name.equals("calendar_assembly")) {
        // Calendar assembly uses a fixed 25 per copy with no factor lookup.
        operCost = circulation * 25.0;
        curOper = new ResultTree(name, operCost);
      }

      if (name.equals("packing")) {
        double minCost = Factor.getValue(factors, "cost_min", "operation:packing");
        double weightPerOne = Factor.getValue(factors, "weight", "operation:packing");
        // Packing cost is the number of packages, given as weight over weight per package, times
        // the package rate, floored at its minimum.
        operCost = weight / weightPerOne * Factor.getValue(factors, "cost", "operation:packing");
        operCost = Math.max(minCost, operCost);
        curOper = new ResultTree(name, operCost);
      }

      if (curOper != null) {
        operPrice.add(curOper);
      }

    }
    return new Pair<>(operPrice, materPrice);
  }

  /**
   * Collects products of a divisor of each layout count that stay within maxCount. The full sheet
   * and each single count are always included, even above maxCount. Example: {3,4} with max 6
   * gives {1,2,3,4,6,12}. Set order is unspecified.
   */
  private static List<Integer> getPossibleProdsOnStamp(int[] allocation, int maxCount) {
    Set<Integer> counters = new HashSet<Integer>();
    counters.add(mul(allocation));
    counters.add(allocation[0]);
    counters.add(allocation[1]);
    for (int i = 1; i <= allocation[0]; ++i) {
      if (allocation[0] % i == 0) {
        for (int j = 1; j <= allocation[1]; ++j) {
          if (allocation[1] % j == 0 && (i * j) <= maxCount) {
            counters.add(i * j);
          }
        }
      }
    }
    return new ArrayList<>(counters);
  }

  private static int sum(int[] arr) {
    int sum = 0;
    for (int a : arr) {
      sum += a;
    }
    return sum;
  }

  /**
   * Returns Integer.MIN_VALUE for an empty array.
   */
  private static int max(int[] arr) {
    int ans = Integer.MIN_VALUE;
    for (int a : arr) {
      ans = Math.max(a, ans);
    }
    return ans;
  }

  /**
   * Returns Integer.MAX_VALUE for an empty array.
   */
  private static int min(int[] arr) {
    int ans = Integer.MAX_VALUE;
    for (int a : arr) {
      ans = Math.min(a, ans);
    }
    return ans;
  }

  /**
   * Returns 1 for an empty array, and int overflow wraps silently. A zero in the array makes the
   * product 0, which callers use to detect an unfilled layout or an inkless side.
   */
  public static int mul(int[] arr) {
    int ans = 1;
    for (int a : arr) {
      ans *= a;
    }
    return ans;
  }
}
