/*
 * Checks YASS features from start to finish: each test joins source lines, runs them with -r
 * through run, and compares the output against one exact string. Because standard output and
 * standard error are joined in that order, a failed type check or assertion shows up as the last
 * expected line. The list base test runs one program under two settings homes instead. One test
 * calls compareTo and contains on ZPEList and ZPEMap objects directly.
 */
package solnotra.zpe.core;

import org.junit.jupiter.api.Test;
import solnotra.zpe.types.ZPEList;
import solnotra.zpe.types.ZPEMap;
import solnotra.zpe.types.ZPEString;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * YASS constructs, compiled from source and run with -r, grouped by kind.
 */
class LanguageTest {

	/**
	 * Puts standard error after standard output, so error text always comes after everything the
	 * program printed.
	 */
	private static String run(String code) throws Exception {
		ZPEProcess r = ZPEProcess.run("-r", ZPEProcess.source(code), "--silent");
		return r.out + r.err;
	}

	@Test
	void functionsTakeDefaultsTypesVarargsAndDocumentation() throws Exception {
		// add(1) uses the default b = 10 and gives 11, and sum(1, 2, 3, 4) collects 2, 3, 4 in
		// rest and gives 10. typed("x", "y") fails because n is declared as a number.
		assertEquals("11 3\n10\nn=3\nError: Incorrect data type in the parameter n of typed, expected number.\n", run(String.join("\n",
				"/** Adds */ function add(a, b = 10) : number { return a + b }",
				"function sum(first, ...rest) { t = first; for each (r in rest) { t += r } return t }",
				"function typed(number n, string s) { return s + n }",
				"function main() { print(add(1), \" \", add(1, 2)); print(sum(1, 2, 3, 4)); print(typed(3, \"n=\")); typed(\"x\", \"y\") }")));
	}

	@Test
	void valuesCastsAndCollections() throws Exception {
		// Worked values: (number) "7" * 2 = 14, l[1:2] gives [2, 3] (both ends included), and [0;
		// 3] gives three zeros. [0 .. 3] stops before 3, 2^40 = 1099511627776 and 86400 * 365 =
		// 31536000. s[3] is past the end of "abc", so is_set gives false.
		assertEquals(String.join("\n", "NUMBERSTRINGLISTMAPBOOLEAN", "42!14null4", "[1, 2, 3]1[2, 3][0, 0, 0]", "1 3 3",
				"truefalse", "truefalsetruefalse", "false", "[0, 1, 2][1, 4, 9]", "Hi Ann, 3!", "two(1, a)56", "[1, 20, 3]", "31536000 1099511627776 0.0001 NULL", ""), run(String.join("\n",
				"print(typeof(5), typeof(\"x\"), typeof([1]), typeof({\"a\": 1}), typeof(true))",
				"number k = 4; print((string) 42 + \"!\", (number) \"7\" * 2, null, k)",
				"l = [1, 2, 3]; print(l, l[0], l[1:2], [0; 3])",
				"m = {\"a\": 1, \"b\": 2}; m[\"c\"] = 3; print(m[\"a\"], \" \", sizeof(m), \" \", sizeof(l))",
				"print(is_empty([]), is_empty(l))",
				"s = \"abc\"; print(is_set(k), is_set(nope), is_set(s[2]), is_set(s[3])); unset(k); print(is_set(k))",
				"print([0 .. 3], [1 .. 4 => function(v) { return v * v }])",
				"name = \"Ann\"; print(\"Hi ${name}, ${1 + 2}!\")",
				"t = tuple(number, string); t <- (1, \"a\"); [p, q] = [5, 6]",
				"print(match (2) { 1 => \"one\", 2 => \"two\", default => \"other\" }, t, p, q)",
				"l[1] = 20; print(l)",
				"z = null; print(86400 * 365, \" \", 2^40, \" \", 0.0001, \" \", typeof(z))")));
	}

	@Test
	void listsUnderBase1WithAndWithoutIndexSafety() throws Exception {
		String code = ZPEProcess.source(String.join("\n", "l = [10, 20, 30]; e = []; i = 0 - 1; a = [1]; a[2] = 2",
				"print(l.get(1), l.get(2), l.get(3), \" \", [1, 2, 3] == [1, 2, 4], \" \", a == a)",
				"try { v = e[i] } catch (x) { print(\"index\") }", "try { v = e.get(i) } catch (x) { print(\"get\") }",
				"try { v = e.get(\"any\") } catch (x) { print(\"any\") }"));
		// The same program must print the same text under both settings. With OPTION_BASE_1,
		// l.get(1) is the first element, 10, and the bad index, the negative get and the text
		// argument to get each raise an error that catch handles, whether INDEX_SAFETY is on or
		// off.
		for (String settings : new String[] {"OPTION_BASE_1=true\n", "OPTION_BASE_1=true\nINDEX_SAFETY=false\n"}) {
			ZPEProcess r = ZPEProcess.run(null, ZPEProcess.home(settings), "-r", code, "--silent");
			assertEquals("102030 false true\nindex\nget\nany\n", r.out + r.err);
		}
	}

	@Test
	void valuesCompareAndMatchDirectly() {
		ZPEList padded = new ZPEList(), other = new ZPEList();
		// Setting index 2 on an empty list pads it, and contains still finds "b". The copy
		// compares equal, and "b" before "c" makes padded the smaller list.
		padded.set(2, new ZPEString("b"));
		other.set(2, new ZPEString("c"));
		ZPEMap m = new ZPEMap(), n = new ZPEMap();
		m.put(new ZPEString("k"), new ZPEString("1"));
		n.put(new ZPEString("k"), new ZPEString("1"));
		assertTrue(padded.contains(new ZPEString("b")));
		assertTrue(new ZPEString("a").compareTo(new ZPEString("b")) < 0);
		assertEquals(0, m.compareTo(n));
		assertEquals(0, padded.compareTo(new ZPEList(padded)));
		n.put(new ZPEString("k"), new ZPEString("2"));
		assertTrue(m.compareTo(n) < 0 && n.compareTo(m) > 0 && padded.compareTo(other) < 0 && other.compareTo(padded) > 0);
	}

	@Test
	void updatesAndNegation() throws Exception {
		// Trace of i: 1, 2, 3, 13, 12, 24, 12, then 12 ^ 2 = 144, so ^= raises to a power. j is 18
		// / 3 = 6, then 6 ^ 2 = 36. With a = 5, b = a++ gives 5, c = ++a gives 7, and d = (a += 3)
		// gives 10.
		assertEquals("144\n36\n-144 false -3 true 144\n10 6 7 10\n", run(String.join("\n",
				"i = 1; i++; ++i; i += 10; i -= 1; i *= 2; i /= 2; i ^= 2; print(i)",
				"j = 18; d = 3; j /= d; j ^= d - 1; print(j)",
				"print(-i, \" \", !true, \" \", -(1 + 2), \" \", !(1 == 2), \" \", i)",
				"a = 5; b = a++; c = ++a; d = (a += 3); print(a, \" \", b, \" \", c, \" \", d)")));
	}

	@Test
	void controlFlow() throws Exception {
		// n ends at 8 after the while, until and do loops. s sums 0 + 1 + 2 = 3 before break, then
		// "0 to 4" adds 0 to 3 for 9, so 4 is left out. The third part of a for with "3" steps k
		// by 3, giving k0 and k3. "until 3" stops before 3, switch runs only the matching case,
		// and the last loop catches all 1100 errors thrown from inside bad.
		assertEquals(String.join("\n", "elif", "8", "3 9", "k0k3", "v1v2", "x=1", "two", "caught: Division by zero.", "caught: Index 3 out of bounds for length 1", "1100", ""), run(String.join("\n",
				"if (1 > 2) { print(\"no\") } else if (2 > 1) { print(\"elif\") } else { print(\"else\") }",
				"n = 0; while (n < 3) { n++ }; until (n == 6) { n++ }; do { n++ } while (n < 8); print(n)",
				"s = 0; for (i = 0; i < 5; i++) { if (i == 3) { break } s += i }; a = s; for (j = 0 to 4) { s += j }; print(a, \" \", s)",
				"out = \"\"; for (k = 0; k < 5; 3) { out = out + \"k\" + k }; print(out)",
				"out = \"\"; for each (v in [1, 2, 3] until 3) { out = out + \"v\" + v }; print(out)",
				"for each (kk, vv in {\"x\": 1}) { print(kk, \"=\", vv) }",
				"x = 2; switch (x) { case 1: print(\"one\") case 2: print(\"two\") default: print(\"other\") }",
				"try { y = 1 / 0 } catch (e) { print(\"caught: \", e.get_message()) }",
				"try { y = function(v) { return v[3] }([1]) } catch (e) { print(\"caught: \", e.get_message()) }",
				"function bad() { return 1 / 0 }; c = 0; for (i = 0; i < 1100; i++) { try { bad() } catch (e) { c++ } }; print(c)")));
	}

	@Test
	void structuresRecordsObjectsAndModules() throws Exception {
		// Dog overrides speak and sets name in _construct, while Animal keeps its default name.
		// Reading and writing the private secret both raise the same message. :: calls static
		// functions, -> reaches record fields, and ~ reaches module members; twice calls shout
		// inside geo without the prefix.
		assertEquals(String.join("\n", "Rex barks / generic makes a sound", "made", "1 9", "6cm", "{a: 5, b: x}",
				"The property secret of Dog is private.", "The property secret of Dog is private.", "kind", "hey!hey!", ""), run(String.join("\n",
				"structure Animal { name = \"generic\"; function speak() { return this.name + \" makes a sound\" } static function kind() { print(\"kind\") } }",
				"structure Dog inherits Animal { private secret = 1; function _construct(n) { this.name = n }",
				"  function speak() { return this.name + \" barks\" }  static function make() { print(\"made\") } }",
				"record Point { number x = 0; number y = 0 }",
				"module geo { unit = \"cm\"; function area(w, h) { return w * h } function shout(s) { return s + \"!\" } function twice(s) { return shout(s) + shout(s) } }",
				"function main() {",
				"  d = new Dog(\"Rex\"); print(d.speak(), \" / \", new Animal().speak()); Dog::make()",
				"  p = new Point(1, 2); a = p->x; p->x = 9; print(a, \" \", p->x)",
				"  print(geo~area(2, 3), geo~unit)",
				"  o = object { a = 1, b = \"x\" }; o.a = 5; print(o)",
				"  try { print(d.secret) } catch (e) { print(e.get_message()) }",
				"  try { d.secret = 2 } catch (e) { print(e.get_message()) }",
				"  Dog::kind(); print(geo~twice(\"hey\"))",
				"}")));
	}

	@Test
	void lambdasReferencesAliasesAndGlobals() throws Exception {
		// f(1) = 2, the lambda called in place gives 2 * 3 = 6, and &add gives 5. h(tick()) prints
		// "tick" before squaring 2 into 4. global gv inside setGlobal makes gv readable in main.
		// The failed assert ends the run with its expression and message.
		assertEquals("2 6 5\n[40, 30]\n[1, 4, 9][1, 4][1, 4]\ntick\n4\nalias\n42\nError: Assertion failed: 1 == 2 (never)\n", run(String.join("\n",
				"function add(a, b) { return a + b }",
				"function sq(v) { return v * v }",
				"function tick() { print(\"tick\"); return 2 }",
				"function setGlobal() { gv = 42; global gv }",
				"function main() {",
				"  f = function(v) { return v + 1 }; g = &add",
				"  print(f(1), \" \", function(v) { return v * 3 }(2), \" \", g(2, 3))",
				"  print([4, 3].map(function(v) { return v * 10 }))",
				"  print([1 .. 4 => sq], [1 .. 3 => &sq], [1, 2].map(&sq)); h = &sq; print(h(tick()))",
				"  alias say = print; say(\"alias\")",
				"  setGlobal(); print(gv)",
				"  assert(1 == 2, \"never\")",
				"}")));
	}
}
