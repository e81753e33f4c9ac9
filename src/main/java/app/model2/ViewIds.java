package app.model2;

/**
 * Holds int view identifiers, one field per name. The class is abstract and declares no
 * constructor, so nothing creates an instance here; it only groups static fields.
 */
public abstract class ViewIds {
	
	/**
	 * The fields are static but not final, so they are not compile-time constants. The compiler
	 * does not inline them into callers, they cannot be case labels in a switch, and any code may
	 * reassign one at run time, with the new value seen by every later reader.
	 */
	public static int viewA = 2131296446;
	public static int viewA0 = 2131296566;
	public static int viewA1 = 2131296635;
	public static int viewA2 = 2131296782;
	public static int viewA3 = 2131296890;
	public static int viewA4 = 2131297055;
	
	/**
	 * Values are not a fixed step apart, so never compute one field from another; always refer to
	 * it by name. viewA0 is 2131296566 and viewB0 is 2131296568, so viewA0 + 1 gives no field at
	 * all.
	 */
	public static int viewB = 2131296447;
	public static int viewB0 = 2131296568;
	public static int viewB1 = 2131296636;
	public static int viewB2 = 2131296793;
	public static int viewB3 = 2131296891;
	public static int viewB4 = 2131297069;
	
	/**
	 * Within each letter group the value rises with the suffix, e.g. viewC 2131296449, viewC0
	 * 2131296570 ... viewC4 2131297070. No two fields in this class share a value, so any two
	 * names compare as different ids.
	 */
	public static int viewC = 2131296449;
	public static int viewC0 = 2131296570;
	public static int viewC1 = 2131296637;
	public static int viewC2 = 2131296794;
	public static int viewC3 = 2131296892;
	public static int viewC4 = 2131297070;
	
	public static int viewD = 2131296450;
	public static int viewD0 = 2131296571;
	public static int viewD1 = 2131296638;
	public static int viewD2 = 2131296795;
	public static int viewD3 = 2131296894;
	public static int viewD4 = 2131297071;
	
	public static int viewE = 2131296451;
	public static int viewE0 = 2131296572;
	public static int viewE1 = 2131296639;
	public static int viewE2 = 2131296796;
	public static int viewE3 = 2131296895;
	public static int viewE4 = 2131297072;
	
	public static int viewF = 2131296452;
	public static int viewF0 = 2131296573;
	public static int viewF1 = 2131296640;
	public static int viewF2 = 2131296797;
	public static int viewF3 = 2131296898;
	public static int viewF4 = 2131297073;
	
	public static int viewG = 2131296453;
	public static int viewG0 = 2131296574;
	public static int viewG1 = 2131296641;
	public static int viewG2 = 2131296798;
	public static int viewG3 = 2131296899;
	public static int viewG4 = 2131297146;
	
	public static int viewH = 2131296455;
	public static int viewH0 = 2131296575;
	public static int viewH1 = 2131296642;
	public static int viewH2 = 2131296799;
	public static int viewH3 = 2131296900;
	public static int viewH4 = 2131297147;
	
	public static int viewI = 2131296456;
	public static int viewI0 = 2131296576;
	public static int viewI1 = 2131296643;
	public static int viewI2 = 2131296800;
	public static int viewI3 = 2131296901;
	public static int viewI4 = 2131297148;
	
	public static int viewJ = 2131296458;
	public static int viewJ0 = 2131296577;
	public static int viewJ1 = 2131296644;
	public static int viewJ2 = 2131296824;
	public static int viewJ3 = 2131296933;
	public static int viewJ4 = 2131297149;
	
	public static int viewK = 2131296459;
	public static int viewK0 = 2131296578;
	public static int viewK1 = 2131296645;
	public static int viewK2 = 2131296825;
	public static int viewK3 = 2131296934;
	public static int viewK4 = 2131297168;
	
	public static int viewL = 2131296460;
	public static int viewL0 = 2131296587;
	public static int viewL1 = 2131296646;
	public static int viewL2 = 2131296827;
	public static int viewL3 = 2131296935;
	public static int viewL4 = 2131297172;
	
	public static int viewM = 2131296461;
	public static int viewM0 = 2131296588;
	public static int viewM1 = 2131296647;
	public static int viewM2 = 2131296828;
	public static int viewM3 = 2131296936;
	public static int viewM4 = 2131297173;
	
	/**
	 * Groups from viewN through viewZ carry suffixes 0 to 3 only. A reference such as viewN4 that
	 * assumes every letter has a 4 suffix does not compile.
	 */
	public static int viewN = 2131296462;
	public static int viewN0 = 2131296589;
	public static int viewN1 = 2131296648;
	public static int viewN2 = 2131296829;
	public static int viewN3 = 2131296937;
	
	public static int viewO = 2131296463;
	public static int viewO0 = 2131296590;
	public static int viewO1 = 2131296651;
	public static int viewO2 = 2131296830;
	public static int viewO3 = 2131296938;
	
	public static int viewP = 2131296468;
	public static int viewP0 = 2131296593;
	public static int viewP1 = 2131296652;
	public static int viewP2 = 2131296831;
	public static int viewP3 = 2131296939;
	
	public static int viewQ = 2131296469;
	public static int viewQ0 = 2131296594;
	public static int viewQ1 = 2131296653;
	public static int viewQ2 = 2131296832;
	public static int viewQ3 = 2131296940;
	
	public static int viewR = 2131296493;
	public static int viewR0 = 2131296595;
	public static int viewR1 = 2131296672;
	public static int viewR2 = 2131296833;
	public static int viewR3 = 2131296948;
	
	public static int viewS = 2131296494;
	public static int viewS0 = 2131296597;
	public static int viewS1 = 2131296673;
	public static int viewS2 = 2131296834;
	public static int viewS3 = 2131296949;
	
	public static int viewT = 2131296495;
	public static int viewT0 = 2131296598;
	public static int viewT1 = 2131296674;
	public static int viewT2 = 2131296835;
	public static int viewT3 = 2131296952;
	
	public static int viewU = 2131296496;
	public static int viewU0 = 2131296600;
	public static int viewU1 = 2131296675;
	public static int viewU2 = 2131296836;
	public static int viewU3 = 2131296954;
	
	public static int viewV = 2131296497;
	public static int viewV0 = 2131296601;
	public static int viewV1 = 2131296676;
	public static int viewV2 = 2131296837;
	public static int viewV3 = 2131296955;
	
	public static int viewW = 2131296513;
	public static int viewW0 = 2131296602;
	public static int viewW1 = 2131296677;
	public static int viewW2 = 2131296839;
	public static int viewW3 = 2131296956;
	
	public static int viewX = 2131296514;
	public static int viewX0 = 2131296603;
	public static int viewX1 = 2131296678;
	public static int viewX2 = 2131296840;
	public static int viewX3 = 2131296958;
	
	public static int viewY = 2131296536;
	public static int viewY0 = 2131296604;
	public static int viewY1 = 2131296679;
	public static int viewY2 = 2131296841;
	public static int viewY3 = 2131296962;
	
	public static int viewZ = 2131296537;
	public static int viewZ0 = 2131296605;
	public static int viewZ1 = 2131296680;
	public static int viewZ2 = 2131296843;

	public static int viewZ3 = 2131296965;
	
	/**
	 * Lower-case groups use suffixes 0 to 4 again. Their plain names lie numerically below the
	 * upper-case ones: viewLowerA is 2131296271, and viewLowerZ at 2131296445 sits directly below
	 * viewA at 2131296446.
	 */
	public static int viewLowerA = 2131296271;
	public static int viewLowerA0 = 2131296538;
	public static int viewLowerA1 = 2131296606;
	public static int viewLowerA2 = 2131296681;
	public static int viewLowerA3 = 2131296844;
	public static int viewLowerA4 = 2131296966;
	
	public static int viewLowerB = 2131296272;
	public static int viewLowerB0 = 2131296539;
	public static int viewLowerB1 = 2131296607;
	public static int viewLowerB2 = 2131296682;
	public static int viewLowerB3 = 2131296846;
	public static int viewLowerB4 = 2131296968;
	
	public static int viewLowerC = 2131296273;
	public static int viewLowerC0 = 2131296540;
	public static int viewLowerC1 = 2131296608;
	public static int viewLowerC2 = 2131296705;
	public static int viewLowerC3 = 2131296847;
	public static int viewLowerC4 = 2131296973;
	
	public static int viewLowerD = 2131296276;
	public static int viewLowerD0 = 2131296541;
	public static int viewLowerD1 = 2131296609;
	public static int viewLowerD2 = 2131296706;
	public static int viewLowerD3 = 2131296848;
	public static int viewLowerD4 = 2131296977;
	
	public static int viewLowerE = 2131296312;
	public static int viewLowerE0 = 2131296542;
	public static int viewLowerE1 = 2131296610;
	public static int viewLowerE2 = 2131296709;
	public static int viewLowerE3 = 2131296849;
	public static int viewLowerE4 = 2131296979;
	
	public static int viewLowerF = 2131296361;
	public static int viewLowerF0 = 2131296544;
	public static int viewLowerF1 = 2131296611;
	public static int viewLowerF2 = 2131296710;
	public static int viewLowerF3 = 2131296855;
	public static int viewLowerF4 = 2131296980;
	
	public static int viewLowerG = 2131296362;
	public static int viewLowerG0 = 2131296545;
	public static int viewLowerG1 = 2131296612;
	public static int viewLowerG2 = 2131296711;
	public static int viewLowerG3 = 2131296856;
	public static int viewLowerG4 = 2131296981;
	
	public static int viewLowerH = 2131296363;
	public static int viewLowerH0 = 2131296547;
	public static int viewLowerH1 = 2131296613;
	public static int viewLowerH2 = 2131296713;
	public static int viewLowerH3 = 2131296857;
	public static int viewLowerH4 = 2131296988;
	
	public static int viewLowerI = 2131296364;
	public static int viewLowerI0 = 2131296548;
	public static int viewLowerI1 = 2131296614;
	public static int viewLowerI2 = 2131296714;
	public static int viewLowerI3 = 2131296858;
	public static int viewLowerI4 = 2131296989;
	
	public static int viewLowerJ = 2131296365;
	public static int viewLowerJ0 = 2131296549;
	public static int viewLowerJ1 = 2131296615;
	public static int viewLowerJ2 = 2131296732;
	public static int viewLowerJ3 = 2131296859;
	public static int viewLowerJ4 = 2131296991;
	
	public static int viewLowerK = 2131296366;
	public static int viewLowerK0 = 2131296550;
	public static int viewLowerK1 = 2131296616;
	public static int viewLowerK2 = 2131296733;
	public static int viewLowerK3 = 2131296860;
	public static int viewLowerK4 = 2131296997;
	
	public static int viewLowerL = 2131296367;
	public static int viewLowerL0 = 2131296551;
	public static int viewLowerL1 = 2131296617;
	public static int viewLowerL2 = 2131296734;
	public static int viewLowerL3 = 2131296861;
	public static int viewLowerL4 = 2131296998;
	
	public static int viewLowerM = 2131296403;
	public static int viewLowerM0 = 2131296552;
	public static int viewLowerM1 = 2131296618;
	public static int viewLowerM2 = 2131296737;
	public static int viewLowerM3 = 2131296862;
	public static int viewLowerM4 = 2131296999;
	
	public static int viewLowerN = 2131296432;
	public static int viewLowerN0 = 2131296553;
	public static int viewLowerN1 = 2131296619;
	public static int viewLowerN2 = 2131296738;
	public static int viewLowerN3 = 2131296865;
	public static int viewLowerN4 = 2131297001;
	
	public static int viewLowerO = 2131296433;
	public static int viewLowerO0 = 2131296554;
	public static int viewLowerO1 = 2131296620;
	public static int viewLowerO2 = 2131296739;
	public static int viewLowerO3 = 2131296866;
	public static int viewLowerO4 = 2131297002;
	
	public static int viewLowerP = 2131296435;
	public static int viewLowerP0 = 2131296555;
	public static int viewLowerP1 = 2131296623;
	public static int viewLowerP2 = 2131296740;
	public static int viewLowerP3 = 2131296867;
	public static int viewLowerP4 = 2131297003;
	
	public static int viewLowerQ = 2131296436;
	public static int viewLowerQ0 = 2131296556;
	public static int viewLowerQ1 = 2131296624;
	public static int viewLowerQ2 = 2131296742;
	public static int viewLowerQ3 = 2131296868;
	public static int viewLowerQ4 = 2131297004;
	
	public static int viewLowerR = 2131296437;
	public static int viewLowerR0 = 2131296557;
	public static int viewLowerR1 = 2131296625;
	public static int viewLowerR2 = 2131296743;
	public static int viewLowerR3 = 2131296870;
	public static int viewLowerR4 = 2131297027;
	
	public static int viewLowerS = 2131296438;
	public static int viewLowerS0 = 2131296558;
	public static int viewLowerS1 = 2131296626;
	public static int viewLowerS2 = 2131296745;
	public static int viewLowerS3 = 2131296871;
	public static int viewLowerS4 = 2131297034;
	
	public static int viewLowerT = 2131296439;
	public static int viewLowerT0 = 2131296559;
	public static int viewLowerT1 = 2131296627;
	public static int viewLowerT2 = 2131296746;
	public static int viewLowerT3 = 2131296872;
	public static int viewLowerT4 = 2131297038;
	
	public static int viewLowerU = 2131296440;
	public static int viewLowerU0 = 2131296560;
	public static int viewLowerU1 = 2131296628;
	public static int viewLowerU2 = 2131296747;
	public static int viewLowerU3 = 2131296873;
	public static int viewLowerU4 = 2131297039;
	
	public static int viewLowerV = 2131296441;
	public static int viewLowerV0 = 2131296561;
	public static int viewLowerV1 = 2131296629;
	public static int viewLowerV2 = 2131296750;
	public static int viewLowerV3 = 2131296874;
	public static int viewLowerV4 = 2131297040;
	
	public static int viewLowerW = 2131296442;
	public static int viewLowerW0 = 2131296562;
	public static int viewLowerW1 = 2131296631;
	public static int viewLowerW2 = 2131296752;
	public static int viewLowerW3 = 2131296878;
	public static int viewLowerW4 = 2131297042;
	
	public static int viewLowerX = 2131296443;
	public static int viewLowerX0 = 2131296563;
	public static int viewLowerX1 = 2131296632;
	public static int viewLowerX2 = 2131296755;
	public static int viewLowerX3 = 2131296879;
	public static int viewLowerX4 = 2131297052;
	
	public static int viewLowerY = 2131296444;
	public static int viewLowerY0 = 2131296564;
	public static int viewLowerY1 = 2131296633;
	public static int viewLowerY2 = 2131296780;
	public static int viewLowerY3 = 2131296880;
	public static int viewLowerY4 = 2131297053;
	
	public static int viewLowerZ = 2131296445;
	public static int viewLowerZ0 = 2131296565;
	public static int viewLowerZ1 = 2131296634;
	public static int viewLowerZ2 = 2131296781;
	public static int viewLowerZ3 = 2131296881;
	public static int viewLowerZ4 = 2131297054;
}
