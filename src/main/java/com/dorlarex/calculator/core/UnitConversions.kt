/*
 * Holds a fixed table of measurement units, each tagged with a category, a region, a source note
 * and a transform into that category's base unit. It converts a decimal value between two units of
 * one category by going through that base. Factors are Rational products and quotients of a few
 * defined constants declared first. Object properties initialize top to bottom, so the constants
 * must precede the table and the id index must follow it. Callers look units up by id or list a
 * category's units, then pass two of them to convert, which checks the category, rejects
 * temperatures below zero kelvin and reports whether the result is exact.
 */
package com.dorlarex.calculator.core

import java.math.BigDecimal

/**
 * The conversion tables.
 *
 * Every factor is derived from a small number of exact definitions rather than typed in
 * with many decimal places, because typing such a factor in full is how transcription
 * errors enter a converter.
 *
 * Every factor is a [Rational], so every conversion that can be exact is exact. The one
 * that cannot (the radian, which goes through pi) is marked as approximate.
 */
object UnitConversions {

    /**
     * Root of the length chain: FT, YD, MI, GAL_US, the psi factor and FTLBF all derive from it,
     * so changing this one literal moves every one of those units together.
     */
    private val IN: Rational = r("0.0254")          // exact by definition
    /**
     * 0.0254 times 12 gives 0.3048 m. The fps entry reuses it as a speed factor, since 1 ft/s is
     * 0.3048 m/s.
     */
    private val FT: Rational = IN * r("12")
    /**
     * 0.3048 times 3 gives 0.9144 m. Area and volume entries square and cube it rather than
     * storing separate literals.
     */
    private val YD: Rational = FT * r("3")
    /**
     * 0.3048 times 5280 gives 1609.344 m. The mph factor MI/3600 works out to 0.44704, matching
     * its table note, and the fuel entries use MI/1000, that is 1.609344 km.
     */
    private val MI: Rational = FT * r("5280")

    /**
     * The cubic inch is 0.000016387064 m³, and 231 of them give 0.003785411784 m³. The cooking
     * entries multiply this by 1,000,000 to get millilitres, so the US cup is 3785.411784 / 16 =
     * 236.5882365 mL.
     */
    private val GAL_US: Rational = IN * IN * IN * r("231")
    /**
     * Given directly in cubic metres (4.54609 L) rather than built from the inch, so the imperial
     * and US gallon families share no factor.
     */
    private val GAL_IMP: Rational = r("0.00454609")         // exact

    /**
     * In kilograms. The ounce, both tons and the stone are exact multiples or fractions of it.
     */
    private val LB: Rational = r("0.45359237")              // exact
    /**
     * In m/s². It is shared by LBF, MMHG and the metric horsepower entry, whose factor 75 times
     * this is 735.49875 W.
     */
    private val G0: Rational = r("9.80665")                 // standard gravity
    /**
     * The pound-force in newtons: 0.45359237 times 9.80665 gives 4.4482216152605 N. Dividing by
     * IN*IN (0.00064516 m²) gives the psi factor of about 6894.757 Pa, kept as an exact Rational
     * rather than rounded.
     */
    private val LBF: Rational = LB * G0

    /**
     * Taken as a literal in joules instead of being derived from other constants, unlike FTLBF
     * below. The btuh entry divides it by 3600.
     */
    private val BTU: Rational = r("1055.05585262")          // IT value
    /**
     * 0.3048 times 4.4482216152605 gives 1.3558179483314004 J. The horsepower entry is 550 times
     * this, about 745.69987 W.
     */
    private val FTLBF: Rational = FT * LBF

    // Conventional mercury density times standard gravity, used for mmHg and inHg.
    private val MMHG: Rational = r("13.5951") * G0

    // Pi, for the radian.
    private val PI: Rational =
        r("3.14159265358979323846264338327950288419716939937510582097494459")

    /** Every unit, grouped by category. */
    val all: List<Unit> = listOf(
        // Length (base: meter)
        Unit("in", "inch", "in", Category.LENGTH, Region.US_IMPERIAL, "$NIST: 1 in = 0.0254 m, exact", lin(IN)),
        Unit("ft", "foot", "ft", Category.LENGTH, Region.US_IMPERIAL, "$NIST: 12 in", lin(FT)),
        Unit("yd", "yard", "yd", Category.LENGTH, Region.US_IMPERIAL, "$NIST: 3 ft", lin(YD)),
        Unit("mi", "mile", "mi", Category.LENGTH, Region.US_IMPERIAL, "$NIST: 5,280 ft", lin(MI)),
        Unit("nmi", "nautical mile", "nmi", Category.LENGTH, Region.OTHER, "$NIST: 1,852 m, exact", lin(r("1852"))),
        Unit("mm", "millimeter", "mm", Category.LENGTH, Region.METRIC, "SI", lin(r("0.001"))),
        Unit("cm", "centimeter", "cm", Category.LENGTH, Region.METRIC, "SI", lin(r("0.01"))),
        Unit("m", "meter", "m", Category.LENGTH, Region.METRIC, "SI base unit", lin(Rational.ONE)),
        Unit("km", "kilometer", "km", Category.LENGTH, Region.METRIC, "SI", lin(r("1000"))),

        // Area (base: square meter)
        Unit("in2", "square inch", "in\u00B2", Category.AREA, Region.US_IMPERIAL,
            "$NIST: (0.0254 m)\u00B2", lin(IN * IN)),
        Unit("ft2", "square foot", "ft\u00B2", Category.AREA, Region.US_IMPERIAL, NIST, lin(FT * FT)),
        Unit("yd2", "square yard", "yd\u00B2", Category.AREA, Region.US_IMPERIAL, NIST, lin(YD * YD)),
        Unit("acre", "acre", "ac", Category.AREA, Region.US_IMPERIAL,
            "43,560 ft\u00B2 on the international foot (NIST: the US survey foot was retired at the end of 2022)",
            lin(FT * FT * r("43560"))),
        Unit("mi2", "square mile", "mi\u00B2", Category.AREA, Region.US_IMPERIAL, NIST, lin(MI * MI)),
        Unit("cm2", "square centimeter", "cm\u00B2", Category.AREA, Region.METRIC, "SI", lin(r("0.0001"))),
        Unit("m2", "square meter", "m\u00B2", Category.AREA, Region.METRIC, "SI", lin(Rational.ONE)),
        Unit("ha", "hectare", "ha", Category.AREA, Region.METRIC, "$NIST: 1E+04 m\u00B2", lin(r("10000"))),
        Unit("km2", "square kilometer", "km\u00B2", Category.AREA, Region.METRIC, "SI", lin(r("1000000"))),

        // Volume (base: cubic meter)
        Unit("floz_us", "US fluid ounce", "fl oz", Category.VOLUME, Region.US,
            "$NIST: 1/128 US gal", lin(GAL_US / r("128"))),
        Unit("pt_us", "US pint", "pt", Category.VOLUME, Region.US, "$NIST: 1/8 US gal", lin(GAL_US / r("8"))),
        Unit("qt_us", "US quart", "qt", Category.VOLUME, Region.US, "$NIST: 1/4 US gal", lin(GAL_US / r("4"))),
        Unit("gal_us", "US gallon", "gal", Category.VOLUME, Region.US, "$NIST: 231 in\u00B3", lin(GAL_US)),
        Unit("floz_imp", "imperial fluid ounce", "fl oz", Category.VOLUME, Region.IMPERIAL,
            "$NIST: 1/160 imperial gal", lin(GAL_IMP / r("160"))),
        Unit("pt_imp", "imperial pint", "pt", Category.VOLUME, Region.IMPERIAL,
            "UK Weights and Measures Act 1985: 1/8 gal", lin(GAL_IMP / r("8"))),
        Unit("qt_imp", "imperial quart", "qt", Category.VOLUME, Region.IMPERIAL,
            "UK Weights and Measures Act 1985: 1/4 gal", lin(GAL_IMP / r("4"))),
        Unit("gal_imp", "imperial gallon", "gal", Category.VOLUME, Region.IMPERIAL,
            "$NIST: 4.54609 L, exact", lin(GAL_IMP)),
        Unit("in3", "cubic inch", "in\u00B3", Category.VOLUME, Region.US_IMPERIAL, NIST, lin(IN * IN * IN)),
        Unit("ft3", "cubic foot", "ft\u00B3", Category.VOLUME, Region.US_IMPERIAL, NIST, lin(FT * FT * FT)),
        Unit("yd3", "cubic yard", "yd\u00B3", Category.VOLUME, Region.US_IMPERIAL, NIST, lin(YD * YD * YD)),
        Unit("ml", "milliliter", "mL", Category.VOLUME, Region.METRIC, "SI", lin(r("0.000001"))),
        Unit("l", "liter", "L", Category.VOLUME, Region.METRIC, "$NIST: 1E-03 m\u00B3", lin(r("0.001"))),
        Unit("m3", "cubic meter", "m\u00B3", Category.VOLUME, Region.METRIC, "SI", lin(Rational.ONE)),

        // Mass (base: kilogram)
        Unit("oz", "ounce", "oz", Category.MASS, Region.US_IMPERIAL,
            "$NIST: 1/16 lb (avoirdupois)", lin(LB / r("16"))),
        Unit("lb", "pound", "lb", Category.MASS, Region.US_IMPERIAL, "$NIST: 0.45359237 kg, exact", lin(LB)),
        Unit("ton_us", "US ton (short)", "ton", Category.MASS, Region.US, "$NIST: 2,000 lb", lin(LB * r("2000"))),
        Unit("st", "stone", "st", Category.MASS, Region.IMPERIAL,
            "UK Weights and Measures Act 1985: 14 lb", lin(LB * r("14"))),
        Unit("ton_imp", "imperial ton (long)", "ton", Category.MASS, Region.IMPERIAL,
            "$NIST: 2,240 lb", lin(LB * r("2240"))),
        Unit("ozt", "troy ounce", "oz t", Category.MASS, Region.US_IMPERIAL,
            "$NIST: 31.1034768 g, exact", lin(r("0.0311034768"))),
        Unit("mg", "milligram", "mg", Category.MASS, Region.METRIC, "SI", lin(r("0.000001"))),
        Unit("g", "gram", "g", Category.MASS, Region.METRIC, "SI", lin(r("0.001"))),
        Unit("kg", "kilogram", "kg", Category.MASS, Region.METRIC, "SI base unit", lin(Rational.ONE)),
        Unit("t", "metric ton", "t", Category.MASS, Region.METRIC, "$NIST: 1E+03 kg", lin(r("1000"))),

        // Temperature (base: kelvin)
        // T/K = (t/degF + 459.67) / 1.8    T/K = t/degC + 273.15
        Unit("f", "degree Fahrenheit", "\u00B0F", Category.TEMPERATURE, Region.US,
            "$NIST: T/K = (t/\u00B0F + 459.67)/1.8",
            Transform.Affine(Rational.of(5, 9), r("459.67"))),
        Unit("c", "degree Celsius", "\u00B0C", Category.TEMPERATURE, Region.METRIC,
            "$NIST: T/K = t/\u00B0C + 273.15",
            Transform.Affine(Rational.ONE, r("273.15"))),
        Unit("k", "kelvin", "K", Category.TEMPERATURE, Region.METRIC, "SI base unit", lin(Rational.ONE)),

        // Speed (base: meter per second)
        Unit("mph", "mile per hour", "mph", Category.SPEED, Region.US_IMPERIAL,
            "$NIST: 0.44704 m/s, exact", lin(MI / r("3600"))),
        Unit("fps", "foot per second", "ft/s", Category.SPEED, Region.US_IMPERIAL, "$NIST: 0.3048 m/s", lin(FT)),
        Unit("kn", "knot", "kn", Category.SPEED, Region.OTHER, "$NIST: 1,852 m/h", lin(r("1852") / r("3600"))),
        Unit("kmh", "kilometer per hour", "km/h", Category.SPEED, Region.METRIC, "SI", lin(r("1000") / r("3600"))),
        Unit("ms", "meter per second", "m/s", Category.SPEED, Region.METRIC, "SI", lin(Rational.ONE)),

        // Time (base: second)
        Unit("msec", "millisecond", "ms", Category.TIME, Region.OTHER, "SI", lin(r("0.001"))),
        Unit("s", "second", "s", Category.TIME, Region.OTHER, "SI base unit", lin(Rational.ONE)),
        Unit("min", "minute", "min", Category.TIME, Region.OTHER, "$NIST: 60 s", lin(r("60"))),
        Unit("h", "hour", "h", Category.TIME, Region.OTHER, "$NIST: 3,600 s", lin(r("3600"))),
        Unit("d", "day", "d", Category.TIME, Region.OTHER, "$NIST: 86,400 s", lin(r("86400"))),
        Unit("wk", "week", "wk", Category.TIME, Region.OTHER, "7 days", lin(r("604800"))),
        Unit("yr", "year (365 days)", "yr", Category.TIME, Region.OTHER, "$NIST: 3.1536E+07 s", lin(r("31536000"))),

        // Data (base: byte)
        Unit("bit", "bit", "bit", Category.DATA, Region.OTHER, "IEC 80000-13: 1/8 byte", lin(Rational.of(1, 8))),
        Unit("B", "byte", "B", Category.DATA, Region.OTHER, "IEC 80000-13: 8 bits", lin(Rational.ONE)),
        Unit("kB", "kilobyte", "kB", Category.DATA, Region.DECIMAL, "SI prefix: 1,000 B", lin(r("1000"))),
        Unit("MB", "megabyte", "MB", Category.DATA, Region.DECIMAL, "SI prefix: 1E+06 B", lin(r("1000000"))),
        Unit("GB", "gigabyte", "GB", Category.DATA, Region.DECIMAL, "SI prefix: 1E+09 B", lin(r("1000000000"))),
        Unit("TB", "terabyte", "TB", Category.DATA, Region.DECIMAL, "SI prefix: 1E+12 B", lin(r("1000000000000"))),
        Unit("kbit", "kilobit", "kbit", Category.DATA, Region.DECIMAL, "SI prefix: 1,000 bits", lin(r("125"))),
        Unit("Mbit", "megabit", "Mbit", Category.DATA, Region.DECIMAL, "SI prefix: 1E+06 bits", lin(r("125000"))),
        Unit("Gbit", "gigabit", "Gbit", Category.DATA, Region.DECIMAL, "SI prefix: 1E+09 bits", lin(r("125000000"))),
        Unit("KiB", "kibibyte", "KiB", Category.DATA, Region.BINARY, "IEC 80000-13: 1,024 B", lin(r("1024"))),
        Unit("MiB", "mebibyte", "MiB", Category.DATA, Region.BINARY, "IEC 80000-13: 1,024 KiB", lin(r("1048576"))),
        Unit("GiB", "gibibyte", "GiB", Category.DATA, Region.BINARY, "IEC 80000-13: 1,024 MiB", lin(r("1073741824"))),
        Unit("TiB", "tebibyte", "TiB", Category.DATA, Region.BINARY,
            "IEC 80000-13: 1,024 GiB", lin(r("1099511627776"))),

        // Pressure (base: pascal)
        Unit("psi", "pound per square inch", "psi", Category.PRESSURE, Region.US_IMPERIAL,
            "$NIST: lbf/in\u00B2", lin(LBF / (IN * IN))),
        Unit("inhg", "inch of mercury", "inHg", Category.PRESSURE, Region.US_IMPERIAL,
            "$NIST: conventional, 25.4 mmHg", lin(MMHG * r("25.4"))),
        Unit("atm", "standard atmosphere", "atm", Category.PRESSURE, Region.OTHER,
            "$NIST: 101,325 Pa, exact", lin(r("101325"))),
        Unit("mmhg", "millimeter of mercury", "mmHg", Category.PRESSURE, Region.METRIC,
            "$NIST: conventional, 13.5951 g/cm\u00B3 x g", lin(MMHG)),
        Unit("bar", "bar", "bar", Category.PRESSURE, Region.METRIC, "$NIST: 1E+05 Pa", lin(r("100000"))),
        Unit("kpa", "kilopascal", "kPa", Category.PRESSURE, Region.METRIC, "SI", lin(r("1000"))),
        Unit("hpa", "hectopascal (millibar)", "hPa", Category.PRESSURE, Region.METRIC, "SI", lin(r("100"))),
        Unit("pa", "pascal", "Pa", Category.PRESSURE, Region.METRIC, "SI", lin(Rational.ONE)),

        // Energy (base: joule)
        Unit("btu", "British thermal unit", "BTU", Category.ENERGY, Region.US_IMPERIAL,
            "$NIST: BTU (IT), 1,055.05585262 J", lin(BTU)),
        Unit("ftlbf", "foot pound-force", "ft\u00B7lbf", Category.ENERGY, Region.US_IMPERIAL, NIST, lin(FTLBF)),
        Unit("kcal", "food Calorie (kcal)", "Cal", Category.ENERGY, Region.OTHER,
            "$NIST: kilocalorie (thermochemical), 4,184 J", lin(r("4184"))),
        Unit("cal", "calorie", "cal", Category.ENERGY, Region.OTHER,
            "$NIST: calorie (thermochemical), 4.184 J", lin(r("4.184"))),
        Unit("j", "joule", "J", Category.ENERGY, Region.METRIC, "SI", lin(Rational.ONE)),
        Unit("kj", "kilojoule", "kJ", Category.ENERGY, Region.METRIC, "SI", lin(r("1000"))),
        Unit("wh", "watt hour", "Wh", Category.ENERGY, Region.METRIC, "$NIST: 3,600 J", lin(r("3600"))),
        Unit("kwh", "kilowatt hour", "kWh", Category.ENERGY, Region.METRIC, "$NIST: 3.6E+06 J", lin(r("3600000"))),

        // Power (base: watt)
        Unit("hp", "horsepower", "hp", Category.POWER, Region.US_IMPERIAL,
            "$NIST: 550 ft\u00B7lbf/s", lin(FTLBF * r("550"))),
        Unit("btuh", "BTU per hour", "BTU/h", Category.POWER, Region.US_IMPERIAL, NIST, lin(BTU / r("3600"))),
        Unit("w", "watt", "W", Category.POWER, Region.METRIC, "SI", lin(Rational.ONE)),
        Unit("kw", "kilowatt", "kW", Category.POWER, Region.METRIC, "SI", lin(r("1000"))),
        Unit("ps", "metric horsepower", "PS", Category.POWER, Region.METRIC,
            "$NIST: 75 kgf\u00B7m/s", lin(G0 * r("75"))),

        // Fuel economy (base: liters per 100 km); the distance-per-volume units are its reciprocals.
        Unit("mpg_us", "miles per US gallon", "mpg", Category.FUEL, Region.US,
            "L/100 km = 235.214583 / mpg (R6), from the US gallon and the mile",
            Transform.Reciprocal(r("100") * GAL_US * r("1000") / (MI / r("1000")))),
        Unit("mpg_imp", "miles per imperial gallon", "mpg", Category.FUEL, Region.IMPERIAL,
            "L/100 km = 282.480936 / mpg (R6), from the imperial gallon and the mile",
            Transform.Reciprocal(r("100") * GAL_IMP * r("1000") / (MI / r("1000")))),
        Unit("kml", "kilometers per liter", "km/L", Category.FUEL, Region.METRIC,
            "L/100 km = 100 / (km/L)", Transform.Reciprocal(r("100"))),
        Unit("l100", "liters per 100 km", "L/100 km", Category.FUEL, Region.METRIC,
            "the base of this category", lin(Rational.ONE)),

        // Angle (base: degree)
        Unit("deg", "degree", "\u00B0", Category.ANGLE, Region.OTHER, "$NIST: pi/180 rad", lin(Rational.ONE)),
        // 180/pi goes through a truncated pi, so the radian is the one approximate unit.
        Unit("rad", "radian", "rad", Category.ANGLE, Region.OTHER,
            "SI: 180/pi degrees", lin(r("180") / PI), true),
        Unit("grad", "gradian", "gon", Category.ANGLE, Region.OTHER, "$NIST: 0.9 degree", lin(r("0.9"))),
        Unit("arcmin", "arcminute", "\u2032", Category.ANGLE, Region.OTHER,
            "$NIST: 1/60 degree", lin(Rational.of(1, 60))),
        Unit("arcsec", "arcsecond", "\u2033", Category.ANGLE, Region.OTHER,
            "$NIST: 1/3600 degree", lin(Rational.of(1, 3600))),
        Unit("turn", "turn", "turn", Category.ANGLE, Region.OTHER, "360 degrees", lin(r("360"))),

        // Cooking (base: milliliter)
        Unit("cup_us", "US cup", "cup", Category.COOKING, Region.US,
            "$NIST: 1/16 US gal", lin(GAL_US * r("1000000") / r("16"))),
        Unit("tbsp_us", "US tablespoon", "tbsp", Category.COOKING, Region.US,
            "$NIST: 1/2 US fl oz", lin(GAL_US * r("1000000") / r("256"))),
        Unit("tsp_us", "US teaspoon", "tsp", Category.COOKING, Region.US,
            "$NIST: 1/6 US fl oz", lin(GAL_US * r("1000000") / r("768"))),
        Unit("floz_cook", "US fluid ounce", "fl oz", Category.COOKING, Region.US,
            "$NIST: 1/128 US gal", lin(GAL_US * r("1000000") / r("128"))),
        Unit("cup_metric", "metric cup", "cup", Category.COOKING, Region.METRIC, "250 mL", lin(r("250"))),
        Unit("ml_cook", "milliliter", "mL", Category.COOKING, Region.METRIC, "SI", lin(Rational.ONE)),
        Unit("l_cook", "liter", "L", Category.COOKING, Region.METRIC, "SI", lin(r("1000"))),
    )

    /**
     * associateBy keeps only the last unit for a repeated id, so the map comes out smaller than
     * the list whenever two entries share an id. Comparing the sizes catches that.
     */
    private val byId: Map<String, Unit> = all.associateBy { it.id }.also {
        // The check runs while the object initializes, so a repeated id makes the first access to
        // UnitConversions fail rather than letting one unit silently shadow another.
        require(it.size == all.size) { "duplicate unit id" }
    }

    /**
     * Lookup is an exact, case-sensitive match on id: "MB" finds the megabyte, "mb" throws. Ids
     * such as "B" and "KiB" depend on that case.
     */
    fun unit(id: String): Unit = byId[id] ?: throw IllegalArgumentException("no unit $id")
    /**
     * Scans the whole table on each call and returns a new list in table order. That order is the
     * order the entries are written above within each category.
     */
    fun units(c: Category): List<Unit> = all.filter { it.category == c }

    /** Converts [x] from [from] to [to], which must share a [Category]. */
    @Throws(CalcError::class)
    fun convert(x: BigDecimal, from: Unit, to: Unit): Num {
        // A mismatch throws IllegalArgumentException from require, not CalcError, so callers that
        // catch only CalcError will not see it.
        require(from.category == to.category) { "different categories" }
        // Returns the input unconverted and always marked exact. This holds even for the radian,
        // because no factor is applied when both sides are the same unit by equals.
        if (from == to) return DecimalMath.normalize(x, true)
        // Every conversion passes through the category's base unit. For 1 mile, the base value is
        // 1 times 1609.344, giving 1609.344 m.
        val base = from.toBase(Rational.of(x))
        // Only temperatures are checked, because their base is kelvin, where a negative value is
        // impossible. With the Celsius offset of 273.15, an input of -300 °C gives -26.85 K and
        // throws. Negative lengths or energies pass through unchanged.
        if (from.category == Category.TEMPERATURE && base.signum() < 0)
            // The check comes after toBase and before fromBase, so it judges the value in kelvin
            // whichever temperature unit the input used.
            throw CalcError(BELOW_ABSOLUTE_ZERO)
        // Continuing the mile example, converting the 1609.344 m base value to kilometres with
        // factor 1000 gives 1.609344. The arithmetic stays Rational until toNum.
        val out = to.fromBase(base)
        // The result is exact only if neither unit is approximate.
        return out.toNum(!(from.approx || to.approx))
    }

    /**
     * Public message thrown by convert for sub-zero kelvin. It is a const, so callers comparing
     * against it get the same string inlined at compile time.
     */
    const val BELOW_ABSOLUTE_ZERO =
        "Below absolute zero"
    /**
     * Being const, this value is inlined at compile time. The table above can therefore use it,
     * alone or as the "$NIST: ..." prefix, even though it is declared after `all`, without reading
     * an uninitialized field.
     */
    private const val NIST =
        "NIST SP 811 B.9"
    /**
     * Public const message for a fuel-economy value of zero, kept next to BELOW_ABSOLUTE_ZERO so
     * callers can share the same text.
     */
    const val ZERO_FUEL =
        "Fuel economy can't be 0"

    /**
     * Factors are written as decimal strings so a literal like 0.0254 goes straight into Rational.
     * As a Kotlin Double it would carry binary rounding error before any arithmetic began.
     */
    private fun r(s: String): Rational = Rational.of(s)

    /**
     * Shorthand for the multiply-by-a-factor transform that most entries use. The temperature and
     * fuel entries build Affine and Reciprocal transforms directly because a plain factor cannot
     * express an offset or an inverse.
     */
    private fun lin(f: Rational): Transform.Linear = Transform.Linear(f)
}
