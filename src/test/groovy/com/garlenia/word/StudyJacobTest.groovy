/*
 * Checks StudyJacob against documents written as plain UTF-8 text, where `\n` ends a paragraph and
 * `|`, turned into the cell mark by t, ends each cell, so that consecutive lines of cells form a
 * table. Each test gets a fresh StudyJacob from start, and stop closes it. open writes content to
 * a temporary file and opens it, and text selects the whole document to read it back. The expected
 * strings trace each call's effect on both the document and the selection.
 */
package com.garlenia.word

import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import static org.junit.Assert.assertThrows

class StudyJacobTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder()
	/**
	 * Recreated before every test and closed after it, so no document or selection carries over
	 * between tests.
	 */
	StudyJacob word

	/**
	 * Bean for copyTest; Sam is given no age, so his age cell must come out empty.
	 */
	static class Person {
		String name
		Integer age
	}

	/** `|` stands for the cell mark that ends each cell of a table row. */
	static String t(String s) {
		return s.replace('|', '\u0007')
	}

	@Before
	void start() {
		word = new StudyJacob()
	}

	@After
	void stop() {
		word.close()
	}

	String open(String content) {
		def file = tmp.newFile()
		// The text goes through t before it is written, so `|` reaches the file as the cell mark.
		file.setText(t(content), 'UTF-8')
		word.openDocument(file.path)
		return file.path
	}

	String text() {
		// getText reads only the current selection, so the whole story is selected first and stays
		// selected.
		word.selectAllContent()
		return word.getText()
	}

	@Test
	void startFallsBackThroughTheProgIdsAndFailsWhenNoneCanBeCreated() {
		// Each ProgID in turn is made the only one that can be created, so each must work on its
		// own; the finally restores the default for later tests.
		try {
			['KWPS.Application', 'WPS.Application', 'Word.Application'].each {
				System.setProperty('scriptom.progids', it)
				def other = new StudyJacob()
				other.createNewDocument()
				other.close()
				// close is expected to drop the application, documents and document references.
				assert other.word == null && other.documents == null && other.document == null
			}
			System.setProperty('scriptom.progids', 'Other.Application')
			// With no creatable ProgID the constructor must throw, and its message must name
			// Word.Application.
			assert assertThrows(Exception) { new StudyJacob() }.message.contains('Word.Application')
		} finally {
			System.clearProperty('scriptom.progids')
		}
	}

	@Test
	void documentsAreSavedOpenedAndSavedAgainWhenClosed() {
		word.createNewDocument()
		word.insertText('first')
		def path = new File(tmp.root, 'a.docx').path
		word.save(path)
		word.openDocument(path)
		assert text() == 'first'
		word.goToEnd()
		word.insertText(' more')
		word.closeDocument()
		assert word.document == null
		// The appended text must be on disk after closeDocument, so closing has to save.
		assert new File(path).getText('UTF-8') == 'first more'
	}

	@Test
	void cursorMoves() {
		// Trace: the caret goes right past a, and moveDown keeps that column, so X lands after c.
		// moveLeft steps back over X, so moveUp puts Y after a. From the end of `aYb>`,
		// moveDown(2) and home reach the start of `ef`.
		open('ab\ncd\nef')
		word.moveStart()
		word.moveRight(1)
		word.moveDown(1)
		word.insertText('X')
		word.moveLeft(1)
		word.moveUp(1)
		word.insertText('Y')
		word.moveRight(1)
		word.end()
		word.insertText('>')
		word.moveDown(2)
		word.home()
		word.insertText('<')
		word.goToEnd()
		word.insertText('$')
		word.goToBegin()
		word.insertText('^')
		assert text() == '^aYb>\ncXd\n<ef$'
	}

	@Test
	void writing() {
		word.createNewDocument()
		word.insertText('A')
		word.println('B')
		word.print('C')
		word.write('D')
		word.moveStart()
		word.println()
		word.print('E')
		// A and C are expected to vanish, overwritten by the writes that follow them, while B, D
		// and E remain.
		assert text() == 'B\n\nDE'
	}

	@Test
	void findSelectsTheMatchCaseSensitivelyWrapsAndRejectsEmptyText() {
		open('Cat cat CAT c4t')
		word.goToEnd()
		// The caret is at the end, so finding Cat depends on the search wrapping to the start.
		// Matching is case-sensitive, so the next find selects the lowercase cat, which dog then
		// replaces.
		assert word.find('Cat') && word.getText() == 'Cat'
		assert word.find('cat')
		word.insertText('dog')
		// Empty or null search text must give false rather than a match.
		assert !word.find('cow') && !word.find('') && !word.find(null)
		assert word.findRegx('c[0-9]t') && word.getText() == 'c4t'
		// In wildcard mode `<` and `>` anchor the word's start and end, so only CAT matches.
		assert word.findRegx('<[A-Z]{3}>') && word.getText() == 'CAT'
		assert !word.findRegx('c?x') && !word.findRegx('')
		assert text() == 'Cat dog CAT c4t'
	}

	/**
	 * The timeout guards against replaceAllText looping when the replacement contains the searched
	 * text, as with Ann to (Ann).
	 */
	@Test(timeout = 10000L)
	void replaceTextReplacesTheNextMatchAndReplaceAllTextEveryOne() {
		open('#n#, #n# and #m#')
		assert word.replaceText('#m#', 'Bo')
		assert !word.replaceText('#x#', 'Cy')
		word.replaceAllText('#n#', 'Ann')
		assert text() == 'Ann, Ann and Bo'
		word.replaceAllText('Ann', '(Ann)')
		assert text() == '(Ann), (Ann) and Bo'
	}

	@Test
	void cellsAreReadWrittenCopiedAndPasted() {
		open('x\na|b|\nc|d|\n')
		assert word.getCellString(1, 2, 1) == 'c'
		word.setCellString(1, 1, 2, 'B')
		word.putTxtToCell(1, 2, 2, 'D')
		// getCellValue copies cell (1,1), and getCellString then moves the selection to cell
		// (2,1), so paste puts a over c.
		word.getCellValue(1, 1, 1)
		word.getCellString(1, 2, 1)
		word.paste()
		assert text() == t('x\na|B|\na|D|\n')
	}

	@Test
	void tablesAreCreatedCopiedAndCounted() {
		open('Intro @T@ end')
		// A placeholder that is not in the document must add no table.
		word.createTable('nowhere', 2, 2)
		assert word.getTablesCount() == 0
		// The arguments are columns then rows, so 3 and 2 give two rows of three cells. The table
		// is put on its own lines even though @T@ sits mid-paragraph.
		word.createTable('@T@', 3, 2)
		word.setCellString(1, 2, 3, 'z')
		assert word.getTables().Count == 1 && word.getRowsCount(1) == 2
		word.goToEnd()
		// With empty text, the copy of table 1 goes to the caret at the end, on new lines after
		// `end`.
		word.copyTable('', 1)
		assert word.getTablesCount() == 2
		assert text() == t('Intro \n|||\n||z|\n end\n|||\n||z|\n')
	}

	@Test
	void rowsAreAddedAndDeleted() {
		open('r1|\nr2|\n')
		word.addTableRow(1, 2)
		word.addFirstTableRow(1)
		word.addLastTableRow(1)
		word.addRowLast(1)
		word.addRowBefore(1, 2)
		word.addRow(1)
		// Two rows plus six additions make eight; deleteRowLast then leaves seven, all but r1 and
		// r2 empty.
		assert word.getRowsCount(1) == 8
		word.deleteRowLast(1)
		assert text() == t('|\n|\nr1|\n|\n|\n|\nr2|\n')
	}

	@Test
	void columnsAreAddedAndFittedAndTheirWidthSet() {
		open('a|bb|\n')
		word.addCol(1)
		word.addTableCol(1, 1)
		word.addFirstTableCol(1)
		word.addLastTableCol(1)
		assert text() == t('||a|bb|||\n')
		// Four added columns make six. Each expected width is the length of the column's longest
		// text, so a and bb give 1 and 2 and the empty columns give 0.
		assert (1..6).collect { word.getTable(1).Columns(it).Width } == [0, 0, 1, 2, 0, 0]
		// The arguments are table, width and column.
		word.setColumnWidth(1, 12.5f, 2)
		assert word.table.Columns(2).Width == 12.5f
	}

	@Test
	void printFilePrintsTheOpenDocumentOnly() {
		def out = System.out
		def printed = new ByteArrayOutputStream()
		// System.out is swapped to capture printFile. Printing with no document open must produce
		// nothing, and cell marks come out as tabs.
		System.out = new PrintStream(printed, true, 'UTF-8')
		try {
			word.printFile()
			open('a|b|\n')
			word.printFile()
		} finally {
			System.out = out
		}
		assert printed.toString('UTF-8') == 'a\tb\t\n'
	}

	@Test
	void mergeDocumentsJoinsFilesWithPageBreaks() {
		def one = tmp.newFile(), two = tmp.newFile()
		one.text = 'one'
		// The CRLF ending checks that carriage returns are dropped; the files are joined by a page
		// break `\f`.
		two.text = 'two\r\n'
		word.createNewDocument()
		assert word.mergeDocuments(one.path, two.path)
		assert text() == 'one\ftwo\n'
		// No paths, or a missing file, must give false.
		assert !word.mergeDocuments()
		assert !word.mergeDocuments(new File(tmp.root, 'missing').path)
	}

	@Test
	void selectionCoversRowsAndIsDeleted() {
		open('a|\nb|\nc|\n')
		// Selects rows 2 to 3 of table 1.
		word.setSelectionRange(1, 2, 3)
		assert word.getText() == t('b|\nc|\n')
		word.deleteSelection()
		// With nothing selected, each further call still removes text: first the trailing line
		// end, then the last row.
		word.deleteSelection()
		assert text() == t('a|')
		word.deleteSelection()
		assert text() == ''
	}

	@Test
	void replaceSelectionRangeFillsOnlyTheSelectedRows() {
		open('#a#|#b#|\n#a#|#b#|\n')
		// Only row 2 is filled, and the null b empties its placeholder; row 1 keeps its
		// placeholders.
		word.replaceSelectionRange(1, 2, 2, ['a', 'b'], [a: 1, b: null])
		assert text() == t('#a#|#b#|\n1||\n')
	}

	@Test
	void copyTestFillsACopyOfTheTemplateRowsForEachItem() {
		open('N|A|\n#name#|#age#|\nend|\n')
		def people = [new Person(name: 'Ada', age: 36), new Person(name: 'Lin', age: 28), new Person(name: 'Sam')]
		// Row 2 is the template; each person gets a filled copy in order, in its place, and the
		// `end` row is untouched.
		word.copyTest(1, 2, 2, 1, ['name', 'age'], people)
		assert text() == t('N|A|\nAda|36|\nLin|28|\nSam||\nend|\n')
	}

	@Test
	void testInsertAddsRowsUntilEachItemHasOne() {
		open('N|A|\n1|||\nend|\n')
		word.testInsert(1, 2, 2, ['name', 'age'], [[name: 'Ada', age: 36], [name: 'Lin', age: 28]])
		// Names and ages land in the second and third cells, both of the original row and of a row
		// added above it for the second item.
		assert text() == t('N|A|\n|Ada|36|\n1|Lin|28|\nend|\n')
		open('|\n|\n')
		// With fewer rows than items, rows are added until each of the three items has one.
		word.testInsert(1, 1, 1, ['name'], [[name: 'Ada'], [name: 'Lin'], [name: 'Sam']])
		assert text() == t('Ada|\nLin|\nSam|\n')
	}
}
