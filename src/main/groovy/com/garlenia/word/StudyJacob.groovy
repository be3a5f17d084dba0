/*
 * Drives a word processor through COM automation to build, edit, search and print documents, and
 * to fill table templates from lists of objects. The constructor starts the application and caches
 * its Documents collection. Every later call works through the Word object model: either through
 * the shared selection cursor, which find, write and the table-filling methods move, or through
 * `document.Tables`. A document must be opened or created first so that `document` and `selection`
 * are set; `close` ends the session.
 */
package com.garlenia.word

import org.codehaus.groovy.scriptom.ActiveXObject

public class StudyJacob {
	
	    def word = null
	    def documents = null
	    def selection = null
	    private boolean saveOnExit = false

	    /**
	     * Tries the ProgIDs in order, KWPS, then WPS, then Word, and keeps the first one that can
	     * be created. If the last attempt fails, its exception escapes the constructor. The
	     * application window stays hidden.
	     */
	    StudyJacob() {
	        if (word == null) {
            	try {
					word = new ActiveXObject('KWPS.Application')
				} catch (Exception e) {
					try {
						word = new ActiveXObject('WPS.Application')
					} catch (Exception ex) {
						word = new ActiveXObject('Word.Application')
					}
				}
				word.Visible = false
            }
            		
	        if (documents == null) {
	            // Cached once here; `closeDocument` and `close` rely on this same collection.
	            documents = word.documents
	        }
	    }
	    
	    def document = null
	    def tables
	    def table
	    def cell
	    def rows
	    def row
	    def columns
	    def column
	    def shapes
	    def shape
	    def textRange
	    def textframe
	    def range
	    def paragraphs
	    def paragraph
	    void createNewDocument() {
	        document = documents.add
	        selection = word.selection
	    }
	    /**
	     * An already open document is saved and closed first, so the instance tracks only one
	     * current document.
	     */
	    void openDocument(String docPath) {
	        if (document != null) {
	            closeDocument()
	        }
	        document = word.documents.open(docPath)
	        selection = word.selection
	    }
	    
	    /**
	     * `save(true)` and `Close` act on the whole Documents collection, so every open document
	     * is saved without a prompt and closed, not only `document`.
	     */
	    void closeDocument() {
	        if (document != null) {
	            word.documents.save(true)
	            documents.Close()
	            document = null
	        }
	    }
	    /**
	     * The document is closed before `quit`, so its changes are saved. All references are then
	     * cleared, and the instance cannot be reused.
	     */
	    void close() {
	        closeDocument()
	        if (word != null) {
	            word.quit()
	            word = null
	        }
	        selection = null
	        documents = null
	    }
	    void moveStart() {
	        if (selection == null) {
	            selection = word.selection
	        }
		    // Unit 6 is Word's whole-story unit, so the cursor goes to the very start of the
		    // document.
		    selection.HomeKey(6)
			
	    }
		void insertText(String newText) {    
		selection.Text = newText
		}
		void moveDown(int pos){
			for(int i = 0; i < pos; i++){
				selection.MoveDown()
			}
		}
		void moveUp(int pos){
			for(int i = 0; i < pos; i++){
				selection.MoveUp()
			}
		}
		void moveLeft(int pos){
			for(int i = 0; i < pos; i++){
				selection.MoveLeft()
			}
		}
		void moveRight(int pos){
			for(int i = 0; i < pos; i++){
				selection.MoveRight()
			}
		}
		void save(String savePath){
			document.saveAs(savePath)
		}
		/**
		 * Goes through the application's active document rather than the `document` field. The
		 * text is read from the selection that `select` leaves on the cell.
		 */
		String getCellString(int tableIndex, int cellRowIdx, int cellColIdx) throws Exception {
			word.activedocument.tables(tableIndex).cell(cellRowIdx, cellColIdx).select
			return word.selection.text
		}
	
		void setCellString(int tableIndex, int cellRowIdx, int cellColIdx, String value) throws Exception {
			word.activedocument.tables(tableIndex).cell(cellRowIdx, cellColIdx).select
			word.selection.text = value
		}
	
		/**
		 * Returns nothing; the cell's content goes to the clipboard for a later `paste`.
		 */
		void getCellValue(int tableIndex, int cellRowIdx, int cellColIdx) throws Exception {
			word.activedocument.tables(tableIndex).cell(cellRowIdx, cellColIdx).select
			selection.Copy
		}
	
		void paste()  {
			selection.Paste
		}	
		void putTxtToCell(int tableIndex, int cellRowIdx, int cellColIdx, String txt)
		{
			word.activedocument.tables(tableIndex).cell(cellRowIdx, cellColIdx).select
			word.selection.text = txt
		}
		public def getTables() throws Exception {
	        return document.tables
	    }
	    
	    public int getTablesCount() throws Exception {
	        return document.Tables.Count
	    }
	    void copyTable(String pos,int tableIndex){
			document.Tables(tableIndex).Range.Copy
			// The copied table is pasted at the current selection; `pos` is not used.
			selection.Range.Paste
		}
		
	void printFile(){
	    if (document != null) {
	        document.PrintOut
	    }
	}
	
	void println(String s) {
	    // `write` replaces the current selection, then the cursor jumps to the document end and
	    // starts a new paragraph there.
	    write(s)
	    goToEnd()
	    selection.TypeParagraph
	}
	void goToEnd() {
	    selection.EndKey(6)
	}
	
	void print(String s) {
	    goToEnd()
	    write(s)
	}
	
	void write(String s) {
	    selection.Text = s
	}
	
	/**
	 * Unit 5 is a line, so this breaks the paragraph after the current line, not at the document
	 * end.
	 */
	void println() {
	    home()
	    end()
	    selection.TypeParagraph
	}
	void home() {
	    selection.HomeKey(5)
	}
	
	void end() {
	    selection.EndKey(5)
	}
	
	void goToBegin() {
	    selection.HomeKey(6)
	}
	public void setColumnWidth(int tableIndex,float columnWidth,int columnIndex){
		getTable(tableIndex)
		setColumnWidth(columnWidth,columnIndex)
	}
	def getTable(int tableIndex){
		return table = document.tables(tableIndex)
	}
	void setColumnWidth(float columnWidth,int columnIndex){
		table.Columns(columnIndex).Width = columnWidth
	}
	int getRowsCount(){
		return table.Rows.Count
	}
	/**
	 * The table is created only if `pos` is found; it goes at the matched text's range, which
	 * `find` has just selected.
	 */
	void createTable(String pos,int numCols,int numRows){	
		if (find(pos)){
		document.Tables.Add(selection.Range,numRows,numCols)
		selection.MoveRight
		}
	}
	/**
	 * `Rows.Add` with a row argument inserts the new row before that row, so row 3 becomes row 4.
	 */
	void addTableRow(int tableIndex,int rowIndex){
	document.Tables(tableIndex).Rows.Add(document.Tables(tableIndex).Rows(rowIndex))
	}
	void addFirstTableRow(int tableIndex){
	document.Tables(tableIndex).Rows.Add(document.Tables(tableIndex).Rows.First)
	}
	/**
	 * Inserts before the last row, so the last row stays at the bottom.
	 */
	void addLastTableRow(int tableIndex){
	document.Tables(tableIndex).Rows.Add(document.Tables(tableIndex).Rows.Last)
	}
	//特殊用法：无参时，在表格最后一行之后新增一行和表格最后一行一模一样的。
	void addRow(int tableIndex){
	document.Tables(tableIndex).Rows.Add() 
	}
	void addRowLast(int tableIndex){
	document.Tables(tableIndex).Rows.Add(document.Tables(tableIndex).Rows.Last) 
	}
	void addRowBefore(int tableIndex,int rowIndex){
	document.Tables(tableIndex).Rows.Add(document.Tables(tableIndex).Rows(rowIndex))
	}
	void deleteRowLast(int tableIndex){
		document.Tables(tableIndex).Rows.Last.Delete
	}
	/**
	 * Without an argument the new column is appended on the right. `AutoFit` then resizes all
	 * columns to their content.
	 */
	void addCol(int tableIndex){
	document.tables(tableIndex).Columns.Add 
	document.tables(tableIndex).Columns.AutoFit
	}
	void addTableCol(int tableIndex,int colIndex){
	document.Tables(tableIndex).Columns.Add(document.Tables(tableIndex).Columns(colIndex))
	document.tables(tableIndex).Columns.AutoFit
	}
	void addFirstTableCol(int tableIndex){
	document.Tables(tableIndex).Columns.Add(document.Tables(tableIndex).Columns.First)
	document.tables(tableIndex).Columns.AutoFit
	}
	void addLastTableCol(int tableIndex){
	document.Tables(tableIndex).Columns.Add(document.Tables(tableIndex).Columns.Last)
	document.tables(tableIndex).Columns.AutoFit
	}
	
	/**
	 * Null or empty text returns false without searching. Wrap 1 makes the search continue past
	 * the document end back to the start. On success `Execute` moves the selection onto the match,
	 * which is what callers then overwrite.
	 */
	boolean find(String toFindText) {
	    if ((toFindText != null)&&(!toFindText.equals(""))) {
	        selection.Find.Text = toFindText
	        selection.Find.Forward = true
	        selection.Find.Wrap = 1
	        selection.Find.MatchCase = true
	        selection.Find.MatchByte = true
	        selection.Find.MatchWildcards = false
	        selection.Find.MatchWholeWord = false
	        selection.Find.MatchFuzzy = false
	        return selection.Find.Execute()
	    }
	    return false
	}
	
	/**
	 * Same as `find`, except that wildcards are on, so the text is read as a Word wildcard
	 * pattern.
	 */
	boolean findRegx(String toFindText) {
	    if ((toFindText != null)&&(!toFindText.equals(""))) {
	        selection.Find.Text = toFindText
	        selection.Find.Forward = true
	        selection.Find.Wrap = 1
	        selection.Find.MatchCase = true
	        selection.Find.MatchByte = true
	        selection.Find.MatchWildcards = true
	        selection.Find.MatchWholeWord = false
	        selection.Find.MatchFuzzy = false
	        return selection.Find.Execute()
	    }
	    return false
	}
	
	boolean replaceText(String toFindText, String newText) {
	    if (!find(toFindText)) {
	        return false
	    }
	    // Overwrites the match that `find` left selected.
	    selection.Text = newText
	    return true
	}
	
	void replaceAllText(String toFindText, String newText) {
	    // Starts at the document start and ends when the wrapping search comes back before the last
	    // inserted text, so new text that holds the searched text is not replaced again.
	    // `MoveRight` collapses the selection past the inserted text.
	    moveStart()
	    int end = 0
	    while (find(toFindText) && selection.Range.Start >= end) {
	        selection.Text = newText
	        end = selection.Range.End
	        selection.MoveRight //向右移动
	    }
	}
	
	boolean mergeDocuments(String... filePath) {
	    if (filePath == null || filePath.length == 0) {
	        return false
	    }
	    boolean successful = false
	    try {
	        // For three paths, page breaks go after the first and second files only. If an insert
	        // throws, the files already inserted stay and false is returned.
	        for (int i = 0; i < filePath.length; i++) {
	            selection.MoveDown
	            selection.insertFile(filePath[i])
	            selection.EndKey(6)
	            if (i < filePath.length - 1) {
	                selection.InsertBreak()
	            }
	        }
	        successful = true
	    } catch (Exception ex) {
	        successful = false
	        ex.printStackTrace()
	    }
	    return successful
	}
	
	void selectAllContent() {
	    selection.WholeStory
	}
	
	void deleteSelection() {
	    selection.TypeBackspace
	}
	/**
	 * @param tableIndex
	 * @return 表格行数，获取所有行
	 */
	int getRowsCount(int tableIndex){
	getTable(tableIndex)
	return getRowsCount()
	}
	String getText(){
		return selection.Text
	}
	void setSelectionRange(int tableindex,int starindex,int endindex){
	
	// The selection spans from the start of row `starindex` to the end of row `endindex`, so it
	// can cover several rows.
	selection.SetRange(document.Tables(tableindex).Rows(starindex).Range.Start,document.Tables(tableindex).Rows(endindex).Range.End)
	selection.Select
	}
	/**
	 * Placeholders have the form `#field#`. The range is selected again before each field, because
	 * a successful `find` moves the selection onto the match.
	 */
	void replaceSelectionRange(int tableindex,int starindex,int endindex,List<String> filedlist,Object o){
		setSelectionRange(tableindex,starindex,endindex)
		for( j in 0..<filedlist.size()) {
			setSelectionRange(tableindex,starindex,endindex)
			replaceText('#'+filedlist.get(j)+"#", ObjectUtil.getFiledString(o,filedlist.get(j)))//替换
		}
	
	}
	//在行与行的中间加一行数据
	void copyTest(int tableindex,int starindex,int endindex,int step,List<String> filedlist,List datasource){
	//插入一行
	//每次循环都复制，临时表复制一份， ---第一行是要复制一份的---- ，最后一次循环就不复制了。复是表格是永远要在第一行，
	//表格位置要在粘贴的位置上移
		for (int r = 1; r <= datasource.size(); r++){
			Object o =datasource.get(r-1)
			setSelectionRange(tableindex,starindex,endindex)
			if ( r < datasource.size() ){
			selection.Copy
			selection.Paste
			replaceSelectionRange(tableindex,starindex,endindex,filedlist,o)
			starindex+=step
			endindex+=step
		}else if (r>=datasource.size()){
			print(r)
			replaceSelectionRange(tableindex,starindex,endindex,filedlist,o)
			}
		}
	}
	
	//关于word的问题是无法移动至预判位置，跟excel不一样，这边的一系列表格都是固定在那儿，所以需要废弃第一排表。两边都复制来复制去才可。无法按照
	//第一排不动，然后在第二排第三排等，需要插入一排数据，都要动上下，比较复杂---那么只好在第一次插入表格的时候就开始给它相应的空格。那么这搞法就行
	//才执行添加表格的行数，之后再插入数据的键值对。那每次就多给他增加一次添加一行就可以了。执行一次后就替换所有占位符
	void testInsert(int tableIndex,int rowStart,int cellStart,List<String> filedlist,List datasource){
		// Each item fills one row, starting at `cellStart`, one cell per field in list order. With
		// `cellStart` 2 and fields [a, b], values go to cells 2 and 3.
		int tempcell = cellStart
		int rowcount = getrowcount(tableIndex,rowStart)//获取到相对应行的行数，当加行的时候，根据这里获取的行个数进行行个数的添加。根据rowstart，当此行是第一行，那么下标rowstart开始就依次往下加数据就可以了。
		// With 5 items and 2 matching rows, offset is 3, so 3 rows are inserted before `rowStart`.
		int offset = datasource.size() - rowcount
		
		if(offset > 0){//如果新来的数据比原有数据要多，就从下向上加行。 offset = 5，那我就加5行。保证是最后一行在底部不动，然后一直按此顺序插入。如果是每次都在同一行插入，最后导致第一行到最后一行排序颠倒。
			for(i in 1..offset){
			addRowBefore(tableIndex,rowStart)
			}//这里解决了因为是图片不能后续拷贝数据的问题，这里根据，新增行的个数来，一并新增一行。也避免了图片缺失
		}
		//数据行与原模版行数相同时，不做处理。小于时代码有问题，后续要处理
		for (int r = 1; r <= datasource.size(); r++){
			Object o = datasource.get(r-1)//每次循环都是新对象。第一轮对象就是第1个开始。
			for(j in 0..<filedlist.size()){
				document.Tables(tableIndex).Rows(rowStart).Cells(tempcell).Range.Text=ObjectUtil.getFiledString(o,filedlist.get(j))
				tempcell++
			}
			//重置tempcell
			rowStart++
			tempcell=cellStart
		}
	}
	
	//插入数据时，根据数据个数，知道行数，知道对应个数时
	private int getrowcount(int tableIndex,int rowIndex){
		// Counts the consecutive rows from `rowIndex` down that have the same cell count as
		// `rowIndex`. If rows 3–5 have 4 cells and row 6 has 3, the result for row 3 is 3. The
		// loop stops at a row whose count differs, or at the table's last row.
		int cellCount = document.Tables(tableIndex).Rows(rowIndex).Cells.Count 
		int rowcount = 1
		while(rowIndex < document.Tables(tableIndex).Rows.Count){//每次判断单元格个数是否相同，相同就是一行的起点，然后自增行数
			rowIndex = rowIndex+1
			if(document.Tables(tableIndex).Rows(rowIndex).Cells.Count!=cellCount){
				break
			}else{
				rowcount++
			}
		}
		return rowcount	
		//获取到列行的行数，当列行中每行的个数都一样，个数不同时，则跳出循环，判定行数无变化。
	}
}
