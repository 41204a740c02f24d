/*
 * Holds paging state for a list: a 1-based current page, a page size of 10 by default, and a total
 * that decides whether more pages remain.
 */
package com.rennotia.jingbo.transport.model;

public class Pager {
	
	public int total;
	
	public int currentPage = 1;
	
	public int sizePerPage = 10;
	
	public int getRefreshPage(){
		return 1;
	}
	
	public int getRefreshLimit(){
		// Item count for reloading every page loaded so far in one request, e.g. page 3 with size
		// 10 gives 30.
		return currentPage * sizePerPage;
	}
	
	public boolean canNext(){
		// Rounds up, so a total of 25 at size 10 is 3 pages; sizePerPage must be nonzero because
		// it is the divisor.
		int totalPage = total / sizePerPage + (total % sizePerPage > 0 ? 1 : 0);
		if (currentPage >= totalPage){
			return false;
		}else{
			return true;
		}
	}
	
	public int next(){
		currentPage ++;
		return currentPage;
	}

}
