/*
 * Builds a staff list with StudyJacob: a heading, a line whose placeholder is replaced, and a table
 * whose template row of `#field#` placeholders is filled from a list of Maps. The document is saved
 * in the folder given as the first argument, printed, and closed.
 */
import com.garlenia.word.StudyJacob

class Example {
	static void main(String[] args) {
		def folder = new File(args ? args[0] : 'target')
		folder.mkdirs()
		def staff = [[name: 'Ada', role: 'Engineer', years: 7],
			[name: 'Lin', role: 'Designer', years: 3],
			[name: 'Sam', role: 'Tester', years: 5]]

		def word = new StudyJacob()
		word.createNewDocument()
		word.println('Staff list')
		word.print('Prepared by #author#.')
		word.replaceText('#author#', 'the example')
		word.println()
		word.print('@table@')
		word.createTable('@table@', 3, 2)
		println 'Wrote the heading and a line, and made a table of 2 rows and 3 columns at @table@'

		['Name', 'Role', 'Years'].eachWithIndex { title, i -> word.setCellString(1, 1, i + 1, title) }
		['#name#', '#role#', '#years#'].eachWithIndex { field, i -> word.setCellString(1, 2, i + 1, field) }
		word.copyTest(1, 2, 2, 1, ['name', 'role', 'years'], staff)
		println "Filled ${word.getRowsCount(1) - 1} rows from ${staff.size()} items"

		def path = new File(folder, 'staff.docx').absolutePath
		word.save(path)
		println "Saved ${path}; printing:"
		word.printFile()
		word.close()
	}
}
