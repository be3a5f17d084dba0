/*
 * Stand-in for Scriptom's ActiveXObject and for the word processor behind it, for machines without
 * Windows COM. It plays only the members that StudyJacob calls, on a small in-memory model: a
 * document is one string, `\n` ends a paragraph, a table row is one line whose cells each end with
 * the cell mark `\u0007`, consecutive rows form a table, and `\f` is a page break. Files hold that
 * string as UTF-8 text. Names are case-insensitive, reading a method's name calls it, and calling a
 * collection's name with arguments returns its item (1-based).
 */
package org.codehaus.groovy.scriptom

import java.util.regex.Pattern

class ActiveXObject extends GroovyObjectSupport {
	private static final String MARK = '\u0007'
	private final Map members
	private final Object ref

	/** Succeeds only for a ProgID listed in the system property `scriptom.progids`. */
	ActiveXObject(String progId) {
		// The real Scriptom ActiveXObject asks Windows to create the COM object registered under
		// the ProgID; this stub instead accepts only the names in `scriptom.progids` (default
		// `Word.Application`) and throws for any other.
		if (!(progId in System.getProperty('scriptom.progids', 'Word.Application').split(',')*.trim())) {
			throw new RuntimeException("Can't co-create object: " + progId)
		}
		members = application()
		ref = null
	}

	private ActiveXObject(Map members, Object ref) {
		this.members = members
		this.ref = ref
	}

	private Closure member(String name) {
		Closure m = members[name.toLowerCase()]
		if (m == null) {
			throw new MissingPropertyException(name, ActiveXObject)
		}
		return m
	}

	Object getProperty(String name) {
		return member(name).call()
	}

	void setProperty(String name, Object value) {
		member(name + '=').call(value)
	}

	Object invokeMethod(String name, Object args) {
		Object[] a = args as Object[]
		Closure m = member(name)
		return a.length > m.maximumNumberOfParameters ? m.call().item(*a) : m.call(*a)
	}

	private static ActiveXObject obj(Map members, Object ref = null) {
		return new ActiveXObject(members, ref)
	}

	private static item(List list, int i) {
		if (i < 1 || i > list.size()) {
			throw new IndexOutOfBoundsException('The requested member of the collection does not exist: ' + i)
		}
		return list[i - 1]
	}

	private static String read(String path) {
		return new File(path).getText('UTF-8').replace('\r', '')
	}

	/** Each line as [start, end], the end before its `\n`. */
	private static List lines(String t) {
		def list = []
		int s = 0
		for (int n = t.indexOf('\n'); n >= 0; n = t.indexOf('\n', s)) {
			list << [s, n]
			s = n + 1
		}
		list << [s, t.length()]
		return list
	}

	private static List lineAt(String t, int p) {
		return lines(t).find { p >= it[0] && p <= it[1] }
	}

	private static boolean isRow(String t, List line) {
		return line[1] > line[0] && t[line[1] - 1] == MARK
	}

	/** Each table as the list of its row lines. */
	private static List tables(String t) {
		def list = []
		boolean previous = false
		lines(t).each { line ->
			boolean row = isRow(t, line)
			if (row && !previous) {
				list << []
			}
			if (row) {
				list[-1] << line
			}
			previous = row
		}
		return list
	}

	/** Each cell's text of a row line as [start, end], without its mark. */
	private static List cells(String t, List line) {
		def list = []
		int s = line[0]
		for (int i = line[0]; i < line[1]; i++) {
			if (t[i] == MARK) {
				list << [s, i]
				s = i + 1
			}
		}
		return list
	}

	/** Replaces [s, e) by x; a selection end past the edit moves with the text. */
	private static void edit(Map doc, int s, int e, String x) {
		doc.text = doc.text.substring(0, s) + x + doc.text.substring(e)
		def shift = { int p -> p >= e ? p + x.length() - (e - s) : Math.min(p, s) }
		doc.s = shift(doc.s)
		doc.e = shift(doc.e)
	}

	private static Map application() {
		def app = [visible: false, docs: [], active: null, clipboard: '', find: [:], last: null]
		def documents = obj(
			add: { -> newDocument(app, '', null) },
			open: { String path -> newDocument(app, read(path), path) },
			save: { noPrompt -> app.docs.findAll { it.path }.each { new File(it.path).setText(it.text, 'UTF-8') } },
			close: { -> app.docs.clear(); app.active = null })
		def cursor = selection(app)
		return [visible: { -> app.visible }, 'visible=': { v -> app.visible = v },
			documents: { -> documents }, selection: { -> cursor },
			activedocument: { -> app.active.object }, quit: { -> app.docs.clear(); app.active = null }]
	}

	private static ActiveXObject newDocument(Map app, String text, String path) {
		def doc = [text: text, path: path, s: 0, e: 0, widths: [:]]
		// PrintOut in Word sends the document to a printer; this stub writes its text to
		// System.out with cell marks as tabs.
		doc.object = obj(
			saveas: { String p -> doc.path = p; new File(p).setText(doc.text, 'UTF-8') },
			printout: { -> System.out.print(doc.text.replace(MARK, '\t')); System.out.flush() },
			tables: { -> tables(app, doc) })
		app.docs << doc
		app.active = doc
		return doc.object
	}

	private static ActiveXObject selection(Map app) {
		def select = { int s, int e -> app.active.s = s; app.active.e = e }
		def put = { String x -> def d = app.active; edit(d, d.s, d.e, x); select(d.e, d.e) }
		def vertical = { int step ->
			def d = app.active, all = lines(d.text)
			int i = all.findIndexOf { d.e >= it[0] && d.e <= it[1] }
			int p = d.e
			if (i + step >= 0 && i + step < all.size()) {
				def to = all[i + step]
				p = to[0] + Math.min(d.e - all[i][0], to[1] - to[0])
			}
			select(p, p)
		}
		def paste = { ->
			def d = app.active
			String c = app.clipboard, t = d.text
			if (!(c.endsWith('\n') && c.split('\n').every { it.endsWith(MARK) })) {
				put(c)
				return
			}
			def line = lineAt(t, d.s)
			int p = isRow(t, line) ? line[0] : d.s
			String x = p == line[0] ? c : '\n' + c
			edit(d, p, p, x)
			select(p + x.length(), p + x.length())
		}
		def find = app.find
		def findMembers = [execute: { ->
			def d = app.active
			// Only Text, MatchCase, MatchWildcards and Wrap affect the search. Forward,
			// MatchWholeWord, MatchByte and MatchFuzzy are stored but ignored, whereas Word
			// searches backward when Forward is false and applies the other options.
			def pattern = Pattern.compile(find.matchwildcards ? wildcards(find.text) : Pattern.quote(find.text),
				find.matchcase ? Pattern.DOTALL : Pattern.DOTALL | Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE)
			def m = pattern.matcher(d.text)
			int from = d.s < d.e && [d.s, d.e] != app.last ? d.s : d.e
			if (!m.find(from) && !(find.wrap == 1 && m.find(0))) {
				return false
			}
			select(m.start(), m.end())
			app.last = [m.start(), m.end()]
			return true
		}]
		['text', 'forward', 'wrap', 'matchcase', 'matchbyte', 'matchwildcards', 'matchwholeword', 'matchfuzzy'].each { n ->
			findMembers[n] = { -> find[n] }
			findMembers[n + '='] = { v -> find[n] = v }
		}
		def findObject = obj(findMembers)
		return obj(
			text: { -> def d = app.active; d.text.substring(d.s, d.e) },
			'text=': { v -> int s = app.active.s; put(v as String); select(s, app.active.e) },
			homekey: { int unit -> int p = unit == 6 ? 0 : lineAt(app.active.text, app.active.e)[0]; select(p, p) },
			endkey: { int unit -> def t = app.active.text; int p = unit == 6 ? t.length() : lineAt(t, app.active.e)[1]; select(p, p) },
			moveleft: { -> def d = app.active; int p = d.s < d.e ? d.s : Math.max(d.s - 1, 0); select(p, p) },
			moveright: { -> def d = app.active; int p = d.s < d.e ? d.e : Math.min(d.e + 1, d.text.length()); select(p, p) },
			moveup: { -> vertical(-1) },
			movedown: { -> vertical(1) },
			typeparagraph: { -> put('\n') },
			insertbreak: { -> put('\f') },
			typebackspace: { -> def d = app.active; if (d.s == d.e && d.s > 0) { d.s-- }; put('') },
			wholestory: { -> select(0, app.active.text.length()) },
			setrange: { int s, int e -> select(s, e) },
			select: { -> },
			range: { ->
				int s = app.active.s, e = app.active.e
				obj(start: { -> s }, end: { -> e }, paste: { -> select(s, e); paste() })
			},
			copy: { -> app.clipboard = app.active.text.substring(app.active.s, app.active.e) },
			paste: paste,
			insertfile: { String path -> put(read(path)) },
			find: { -> findObject })
	}

	/** The word processor's wildcard pattern as a regular expression. */
	private static String wildcards(String w) {
		def r = new StringBuilder()
		for (int i = 0; i < w.length(); i++) {
			String c = w[i]
			switch (c) {
				case '\\': r << Pattern.quote(w[++i]); break
				case '?': r << '.'; break
				case '*': r << '.*?'; break
				case '@': r << '+'; break
				case '<': r << '\\b(?=\\w)'; break
				case '>': r << '\\b(?<=\\w)'; break
				case '[':
					int j = w.indexOf(']', i)
					String set = w.substring(i + 1, j)
					r << '[' << (set.startsWith('!') ? '^' + set.substring(1) : set) << ']'
					i = j
					break
				case '{':
					int j = w.indexOf('}', i)
					r << w.substring(i, j + 1)
					i = j
					break
				default: r << Pattern.quote(c)
			}
		}
		return r.toString()
	}

	private static ActiveXObject tables(Map app, Map doc) {
		return obj(
			count: { -> tables(doc.text).size() },
			item: { int i -> item(tables(doc.text), i); table(app, doc, i) },
			add: { range, int numRows, int numColumns ->
				int s = range.Start
				String x = (MARK * numColumns + '\n') * numRows
				if (s > 0 && doc.text[s - 1] != '\n') {
					x = '\n' + x
				}
				edit(doc, s, range.End, x)
				doc.s = doc.e = s + x.indexOf(MARK)
			})
	}

	private static ActiveXObject table(Map app, Map doc, int i) {
		def rows = { -> item(tables(doc.text), i) }
		def cellCount = { -> rows().collect { cells(doc.text, it).size() }.max() }
		def column = { int c ->
			item(1..cellCount(), c)
			obj([width: { -> doc.widths[[i, c]] }, 'width=': { w -> doc.widths[[i, c]] = w }], c)
		}
		def row = { int r ->
			def line = { -> item(rows(), r) }
			obj([range: { -> obj(start: { -> line()[0] }, end: { -> Math.min(line()[1] + 1, doc.text.length()) }) },
				cells: { ->
					def all = cells(doc.text, line())
					obj(count: { -> all.size() }, item: { int j ->
						def c = item(all, j)
						obj(range: { -> obj('text=': { v -> edit(doc, c[0], c[1], v as String) }) })
					})
				},
				delete: { -> def l = line(); edit(doc, l[0], Math.min(l[1] + 1, doc.text.length()), '') }], r)
		}
		return obj(
			cell: { int r, int c ->
				def p = item(cells(doc.text, item(rows(), r)), c)
				obj(select: { -> doc.s = p[0]; doc.e = p[1] })
			},
			range: { -> obj(copy: { -> def all = rows(); app.clipboard = doc.text.substring(all[0][0], all[-1][1]) + '\n' }) },
			rows: { ->
				obj(count: { -> rows().size() }, item: { int r -> item(rows(), r); row(r) },
					first: { -> row(1) }, last: { -> row(rows().size()) },
					add: { before = null ->
						def all = rows(), l = before == null ? all[-1] : all[before.@ref - 1]
						String marks = MARK * cells(doc.text, l).size()
						before == null ? edit(doc, l[1], l[1], '\n' + marks) : edit(doc, l[0], l[0], marks + '\n')
					})
			},
			columns: { ->
				obj(item: column, first: { -> column(1) }, last: { -> column(cellCount()) },
					add: { before = null ->
						rows().reverse().each { l ->
							def all = cells(doc.text, l)
							int p = before == null || before.@ref > all.size() ? l[1] : all[before.@ref - 1][0]
							edit(doc, p, p, MARK)
						}
					},
					autofit: { ->
						def all = rows().collect { cells(doc.text, it) }
						(1..cellCount()).each { c ->
							doc.widths[[i, c]] = all.collect { c <= it.size() ? it[c - 1][1] - it[c - 1][0] : 0 }.max()
						}
					})
			})
	}
}
