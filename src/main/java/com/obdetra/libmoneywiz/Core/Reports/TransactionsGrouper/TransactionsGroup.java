/*
 * Builds and formats a tree of report groups, where each node holds a list of transactions,
 * optional subgroups, a parent link and parallel lists of display names and values. A grouping
 * step fills the tree with Transaction objects; one of the convert methods then walks the tree
 * depth-first and replaces each group's list with TransactionDTO objects, often after setting
 * per-report amounts and currency conversions. The tree must be converted before
 * calculateTransactionsDTOAmountsAndPercents runs, since that method reads only DTOs. It then sums
 * report-currency amounts up through the parent links and derives percents. The string helpers
 * turn the name/value lists into display text, and the comparators and filters reorder or prune
 * subgroups.
 */
package com.obdetra.libmoneywiz.Core.Reports.TransactionsGrouper;

import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Reports.ObjectsDTO.CategoryDTO;
import com.obdetra.libmoneywiz.Core.Reports.ObjectsDTO.TransactionDTO;
import com.obdetra.libmoneywiz.Utils.Currencies.CurrencyConverter;
import com.obdetra.libmoneywiz.Utils.MWColorHelper;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;
import com.obdetra.libmoneywiz.Utils.NumberHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class TransactionsGroup implements Serializable {
    private static final long serialVersionUID = 8752100372402097233L;
    
    /**
     * Replaced during several convert methods with the category, payee or budget name of the group
     * object, so it can differ before and after conversion.
     */
    private String groupName;
    /**
     * Starts at zero and is overwritten by calculateTransactionsDTOAmountsAndPercents with the
     * group's own total plus the totals of all its descendants.
     */
    private Double groupAmount=0d;
    private Double groupAmountPercent=0d;
    /**
     * The object the group was built around; the category, payee and budget convert methods cast
     * it to Category, Payee or Budget without checking, so it must match the report kind.
     */
    private Object groupObject;
    private Integer groupColor;
    private boolean isCollapsed=true;
    private boolean isBudgetGroup=false;
    
    private String groupIconFilename=null;
    
    /**
     * Holds Transaction objects until a convert method runs and TransactionDTO objects afterwards;
     * the wildcard type lets one field carry either.
     */
    private List<?> transactionsArray;
    /**
     * Set through setSubGroupesArray, which also points each child's parentGroup back at this
     * group; null means no subgroups.
     */
    private List<TransactionsGroup> subGroupesArray;
    private TransactionsGroup parentGroup;
    /**
     * Chooses the layout used by stringFromGroupValuesArray: 0, 1, 2 and 4 join every value, 3
     * shows incomes then expenses, any other value yields null.
     */
    private int groupTableViewCellStyle;
    /**
     * Free-form storage for callers; nothing in this class reads or writes it.
     */
    private HashMap<String, Object> userDict=new HashMap<String, Object>();
    
    /**
     * Parallel to groupValuesNamesArray: the name at index i describes the value at index i, and
     * an amount is usually followed by its currency name at i+1.
     */
    private List<Object> groupValuesArray;
    private List<Object> groupValuesNamesArray;
    
	/**
	 * Every entry must be non-null here, because the list is iterated without a check; entries
	 * that are not Transaction objects are dropped from the new list.
	 */
	public void convertTransactionsToDTO() {
		List<Object> transactionsDTO = new ArrayList<Object>();
		for (Object object : transactionsArray) {
			if (object instanceof Transaction) {
				TransactionDTO transactionDTO = TransactionDTO.transactionDTOFromTransaction((Transaction) object);
				transactionsDTO.add(transactionDTO);
			}
		}
		
		// The parent's list is replaced before its subgroups are visited, so the whole tree is
		// converted top-down in one call.
		this.transactionsArray = transactionsDTO;
		
		// A group whose subgroup list was never set has no subgroups to convert.
		if (this.subGroupesArray != null) {
			for (TransactionsGroup transactionsGroup : this.subGroupesArray) {
				transactionsGroup.convertTransactionsToDTO();
			}
		}
	}
	
	/**
	 * Builds one DTO per transaction and links each DTO back to this group, then calls the block
	 * once per transaction with the original and its DTO before swapping the lists; a null block
	 * or a null list skips the callbacks.
	 */
	public void convertTransactionsToDTOUsingBlock(FilterSubgroupsRecursiveTransaction2TransactionDTOInterface block) {
		ArrayList<Object> transactionsDTO = new ArrayList<Object>();
		if (this.transactionsArray != null) {
			// An unchecked cast: every element must be a Transaction, so this method cannot be run
			// a second time on an already converted group.
			for (Transaction transaction : (List<Transaction>) this.transactionsArray) {
				TransactionDTO transactionDTO = TransactionDTO.transactionDTOFromTransaction(transaction);
				transactionDTO.setGroup(this);
				transactionsDTO.add(transactionDTO);
			}
		}
		
		if (block != null && this.transactionsArray != null) {
			// The two lists are paired by index, which holds because transactionsDTO was filled in
			// the same order from the same list.
			for (int i=0; i<this.transactionsArray.size(); i++) {
				Transaction transaction = (Transaction) this.transactionsArray.get(i);
				TransactionDTO transactionDTO = (TransactionDTO)transactionsDTO.get(i);
				// During the callback the group still holds the original Transaction list, so the
				// block can read either representation.
				block.recursiveBlock(this, transaction, transactionDTO);
			}
		}
		
		this.transactionsArray = transactionsDTO;
		
		if (this.subGroupesArray != null) {
			for (TransactionsGroup transactionsGroup : this.subGroupesArray) {
				transactionsGroup.convertTransactionsToDTOUsingBlock(block);
			}
		}
	}
	
	/**
	 * The argument is passed to CurrencyConverter in the first position, where the other methods
	 * pass the report currency, and the same value is handed down to every subgroup.
	 */
	public void convertTransactionsToDTOUsingBlockComputeCurrency(String parentGroupName) {
		ArrayList<Object> transactionsDTO = new ArrayList<Object>();
		if (this.transactionsArray != null) {
			for (Transaction transaction : (List<Transaction>) this.transactionsArray) {
				TransactionDTO transactionDTO = TransactionDTO.transactionDTOFromTransaction(transaction);
				transactionsDTO.add(transactionDTO);
			}
			
			for (int i=0; i<this.transactionsArray.size(); i++) {
				Transaction transaction = (Transaction) this.transactionsArray.get(i);
				TransactionDTO transactionDTO = (TransactionDTO)transactionsDTO.get(i);
                
				// The amount converted is realAmount of the transaction in its account's currency;
				// a transaction without an account would fail on getAccount().
				transactionDTO.setReportCurrencyAmount( CurrencyConverter.convertCurrency(parentGroupName, transaction.getAccount().getCurrencyName(), transaction.realAmount().doubleValue()));
			}
		}
		
		this.transactionsArray = transactionsDTO;
		
		if (this.subGroupesArray != null) {
			for (TransactionsGroup transactionsGroup : this.subGroupesArray) {
				transactionsGroup.convertTransactionsToDTOUsingBlockComputeCurrency(parentGroupName);
			}
		}
	}
	
	/**
	 * Clears the group name and recomputes each DTO amount as the part of the transaction that
	 * falls in the given categories, then converts it into the report currency.
	 */
	public void convertTransactionsToDTOUsingBlockComputeCategoriesBarChart(List<Category> categoriesArray, String currencyName) {
        this.groupName = "";
        
		ArrayList<Object> transactionsDTO = new ArrayList<Object>();
		if (this.transactionsArray != null) {
			for (Transaction transaction : (List<Transaction>) this.transactionsArray) {
				TransactionDTO transactionDTO = TransactionDTO.transactionDTOFromTransaction(transaction);
				transactionsDTO.add(transactionDTO);
			}
			
			for (int i=0; i<this.transactionsArray.size(); i++) {
				Transaction transaction = (Transaction) this.transactionsArray.get(i);
				TransactionDTO transactionDTO = (TransactionDTO)transactionsDTO.get(i);
				
                double amount = 0;
                // An uncategorized transaction keeps its full amount; otherwise the per-category
                // shares are summed, e.g. a transaction split 30 to one category and 70 to
                // another, with only the first in categoriesArray, gets 30.
                if (transaction.categoriesCount() == 0) {
                    amount = transaction.getAmount();
                } else{
                    for (Category category : categoriesArray) {
                        amount += transaction.amountOnCategory(category);
                    }    
                }
                transactionDTO.setAmount(amount);
                transactionDTO.setReportCurrencyAmount( CurrencyConverter.convertCurrency(currencyName, transaction.getAccount().getCurrencyName(), transactionDTO.getAmount()));
                // The categories are copied unchanged into a fresh ArrayList so the DTO gets its
                // own list object.
                ArrayList<CategoryDTO> categories = new ArrayList<CategoryDTO>();
                for (CategoryDTO category : transactionDTO.getCategoriesArray()) {
                    categories.add(category);
                }
                transactionDTO.setCategoriesArray(categories);
			}
		}
		
		this.transactionsArray = transactionsDTO;
		
		if (this.subGroupesArray != null) {
			for (TransactionsGroup transactionsGroup : this.subGroupesArray) {
				transactionsGroup.convertTransactionsToDTOUsingBlockComputeCategoriesBarChart(categoriesArray, currencyName);
			}
		}
	}	
	
	/**
	 * Sets the group name to the full name of the group's Category and restricts each DTO to that
	 * category's share and that category alone.
	 */
	public void convertTransactionsToDTOUsingBlockComputeCategories(String currencyName) {
		ArrayList<Object> transactionsDTO = new ArrayList<Object>();
		if (this.transactionsArray != null) {
			for (Transaction transaction : (List<Transaction>) this.transactionsArray) {
				TransactionDTO transactionDTO = TransactionDTO.transactionDTOFromTransaction(transaction);
				transactionsDTO.add(transactionDTO);
			}
			
			for (int i=0; i<this.transactionsArray.size(); i++) {
				Transaction transaction = (Transaction) this.transactionsArray.get(i);
				TransactionDTO transactionDTO = (TransactionDTO)transactionsDTO.get(i);
				
                Category category = (Category)this.groupObject;
                // The name is set only when the group has at least one transaction, so an empty
                // group keeps whatever name it had.
                String groupNameOld = category.fullName();
                setGroupName(groupNameOld);
                  
                // With zero or one category the whole amount belongs to this group; only split
                // transactions are cut down to amountOnCategory for this category.
                if (transaction.categoriesCount() == 0) {
                    transactionDTO.setAmount(transaction.getAmount());
                } else if(transaction.categoriesCount() == 1){
                    transactionDTO.setAmount(transaction.getAmount()); 
                } else{
                    transactionDTO.setAmount(transaction.amountOnCategory(category)); 
                }
                transactionDTO.setReportCurrencyAmount( CurrencyConverter.convertCurrency(currencyName, transaction.getAccount().getCurrencyName(), transactionDTO.getAmount().doubleValue()));
                
                ArrayList<CategoryDTO> categories = new ArrayList<CategoryDTO>();
                for (CategoryDTO categoryDT0 : transactionDTO.getCategoriesArray()) {
                    // Categories are matched by full name, so only the entry for this group's
                    // category survives on the DTO.
                    if (groupNameOld.equals(categoryDT0.getFullName())) {
                        categories.add(categoryDT0);
                    }
                }
                transactionDTO.setCategoriesArray(categories);
			}
		}
		
		this.transactionsArray = transactionsDTO;
		
		if (this.subGroupesArray != null) {
			for (TransactionsGroup transactionsGroup : this.subGroupesArray) {
				transactionsGroup.convertTransactionsToDTOUsingBlockComputeCategories(currencyName);
			}
		}
	}	
	
	/**
	 * The DTO amount keeps the value set by transactionDTOFromTransaction; only the
	 * report-currency amount is added, and the group takes the payee's name.
	 */
	public void convertTransactionsToDTOUsingBlockComputePayee(String currencyName) {
		ArrayList<Object> transactionsDTO = new ArrayList<Object>();
		if (this.transactionsArray != null) {
			for (Transaction transaction : (List<Transaction>) this.transactionsArray) {
				TransactionDTO transactionDTO = TransactionDTO.transactionDTOFromTransaction(transaction);
				transactionsDTO.add(transactionDTO);
			}
			
			for (int i=0; i<this.transactionsArray.size(); i++) {
				Transaction transaction = (Transaction) this.transactionsArray.get(i);
				TransactionDTO transactionDTO = (TransactionDTO)transactionsDTO.get(i);

                
                Payee payee = (Payee)this.getGroupObject();
                // Set once per transaction to the same value; an empty group is not renamed.
                setGroupName(payee.getName());
                transactionDTO.setReportCurrencyAmount( CurrencyConverter.convertCurrency(currencyName, transaction.getAccount().getCurrencyName(), transactionDTO.getAmount().doubleValue()));
			}
		}
		
		this.transactionsArray = transactionsDTO;
		
		if (this.subGroupesArray != null) {
			for (TransactionsGroup transactionsGroup : this.subGroupesArray) {
				transactionsGroup.convertTransactionsToDTOUsingBlockComputePayee(currencyName);
			}
		}
	}
    /**
     * Uses the group's Budget to compute how much of each transaction counts against it, then
     * fills amounts in both the account currency and the report currency.
     */
    public void convertTransactionsToDTOUsingBlockComputeBudgetsPieChart(String currencyName) {
        ArrayList<Object> transactionsDTO = new ArrayList<Object>();
        if (this.transactionsArray != null) {
            for (Transaction transaction : (List<Transaction>) this.transactionsArray) {
                TransactionDTO transactionDTO = TransactionDTO.transactionDTOFromTransaction(transaction);
                transactionsDTO.add(transactionDTO);
            }
            
            for (int i=0; i<this.transactionsArray.size(); i++) {
                Transaction transaction = (Transaction) this.transactionsArray.get(i);
                TransactionDTO transactionDTO = (TransactionDTO)transactionsDTO.get(i);
                
                Budget budget = (Budget)this.groupObject;
                // The budget's expenses figure is negated, so for example 40 of budget expenses
                // becomes -40 before conversion.
                double amount = - budget.expensesOnTransaction(transaction);
                // A transaction without an account passes a null currency name on to
                // CurrencyConverter instead of failing here.
                String currencyNameOld = transaction.getAccount()!=null?transaction.getAccount().getCurrencyName():null;
                // The same negated amount is converted from the budget currency twice: once into
                // the account currency for amount, once into the report currency for
                // reportCurrencyAmount.
                transactionDTO.setAmount( CurrencyConverter.convertCurrency(currencyNameOld, budget.getCurrencyName(), amount));
                transactionDTO.setAccountCurrencyName(currencyNameOld);
                transactionDTO.setReportCurrencyAmount( CurrencyConverter.convertCurrency(currencyName, budget.getCurrencyName(), amount));
                
                
                ArrayList<String> categoriesFullName = new ArrayList<String>();

                // Only categories that the budget monitors are kept; the DTO's categories are then
                // filtered by full name against that set.
                List<Category> categoriesOfInterrest= budget.categoriesToMonitor();
                for (Category category : transaction.categoriesArray()) {
                    if (categoriesOfInterrest.contains(category)) {
                        categoriesFullName.add(category.fullName());
                    }
                }
                ArrayList<CategoryDTO> categories = new ArrayList<CategoryDTO>();
                for (CategoryDTO categoryDT0 : transactionDTO.getCategoriesArray()) {
                    if (categoriesFullName .contains(categoryDT0.getFullName())) {
                        categories.add(categoryDT0);
                    }
                }
                transactionDTO.setCategoriesArray( categories);
                
                setGroupName(budget.getName());
            }
        }
        
        this.transactionsArray = transactionsDTO;
        
        if (this.subGroupesArray != null) {
            for (TransactionsGroup transactionsGroup : this.subGroupesArray) {
                transactionsGroup.convertTransactionsToDTOUsingBlockComputeBudgetsPieChart(currencyName);
            }
        }
    }
    
    /**
     * Unlike the pie-chart variant, the budget comes from the transaction itself rather than from
     * the group object, and each DTO is linked to this group.
     */
    public void convertTransactionsToDTOUsingBlockComputeBudgetsBarChart(String currencyName) {
        ArrayList<Object> transactionsDTO = new ArrayList<Object>();
        if (this.transactionsArray != null) {
            for (Transaction transaction : (List<Transaction>) this.transactionsArray) {
                TransactionDTO transactionDTO = TransactionDTO.transactionDTOFromTransaction(transaction);
                transactionDTO.setGroup(this);
                transactionsDTO.add(transactionDTO);
            }
            
            for (int i=0; i<this.transactionsArray.size(); i++) {
                Transaction transaction = (Transaction) this.transactionsArray.get(i);
                TransactionDTO transactionDTO = (TransactionDTO)transactionsDTO.get(i);
                
                Budget budget = null; // only the first budget of the transaction is used

                List<Budget> budgets = transaction.getBudgets();
                if (budgets!=null && !budgets.isEmpty()) {
                    budget =budgets.get(0);
                }
                // With no budget the amount stays 0, so such a transaction contributes nothing to
                // the totals.
                double amount = 0;
                if (budget!=null) {
                    amount = budget.expensesOnTransaction(transaction);
                }
                
                // A transaction with no budget is treated as being in the report currency and keeps
                // no monitored categories.
                transactionDTO.setAmount(CurrencyConverter.convertCurrency(currencyName, budget!=null?budget.getCurrencyName():currencyName, -amount));

                // Without a budget the monitored list is empty, so every category is dropped from
                // the DTO.
                ArrayList<String> categoriesFullName = new ArrayList<String>();
                List<Category> categoriesOfInterrest = new ArrayList<Category>();
                if (budget!=null) {
                    categoriesOfInterrest = budget.categoriesToMonitor();
                }
                for (Category category : transaction.categoriesArray()) {
                    if (categoriesOfInterrest.contains(category)) {
                        categoriesFullName.add(category.fullName());
                    }
                }
                
                ArrayList<CategoryDTO> categories = new ArrayList<CategoryDTO>();
                for (CategoryDTO categoryDT0 : transactionDTO.getCategoriesArray()) {
                    if (categoriesFullName .contains(categoryDT0.getFullName())) {
                        categories.add(categoryDT0);
                    }
                }
                transactionDTO.setCategoriesArray( categories);
                // The report amount uses the positive expenses figure while amount above used the
                // negated one, e.g. 40 of expenses gives amount -40 and reportCurrencyAmount 40 in
                // a single currency.
                transactionDTO.setReportCurrencyAmount( CurrencyConverter.convertCurrency(currencyName, budget!=null?budget.getCurrencyName():currencyName, amount));
                // For this transaction type both fields are overwritten with unconverted values,
                // amount as -amount and the report amount as amount, replacing the converted ones.
                if (transaction.getTransactionType().equals("TransferBudgetTransaction")) {
                    transactionDTO.setAmount(-amount);
                    transactionDTO.setReportCurrencyAmount(amount);
                }
            }
        }
        
        this.transactionsArray = transactionsDTO;
        
        if (this.subGroupesArray != null) {
            for (TransactionsGroup transactionsGroup : this.subGroupesArray) {
                transactionsGroup.convertTransactionsToDTOUsingBlockComputeBudgetsBarChart(currencyName);
            }
        }
    }
	
	/**
	 * Pre-order walk that calls the block on this group and then on every descendant; the boolean
	 * returned by checkCondition is ignored here.
	 */
	public void enumerateGroupsRecursiveUsingBlock(FilterSubgroupsRecursiveInterface block) {
		if (block != null) {
			block.checkCondition(this);
		}
		
		if (this.subGroupesArray != null) {
			for (TransactionsGroup group : this.subGroupesArray) {
				group.enumerateGroupsRecursiveUsingBlock(block);
			}
		}
	}
	
	/**
	 * Appends this group and then its descendants in pre-order, so a parent always appears before
	 * any of its children in the list.
	 */
	public void enumerateGroupsRecursiveUsingBlock(List<TransactionsGroup> arrayList) {
			arrayList.add(this);
		
		if (this.subGroupesArray != null) {
			for (TransactionsGroup group : this.subGroupesArray) {
				group.enumerateGroupsRecursiveUsingBlock(arrayList);
			}
		}
	}
	
	/**
	 * Every group in the tree must already hold a non-null list of TransactionDTO, because each
	 * list is cast and iterated without a check.
	 */
	public void calculateTransactionsDTOAmountsAndPercents() {
		double groupsSumIncomes=0d;
		double groupsSumExpenses=0d;
		
		ArrayList<TransactionsGroup> lstGroups = new ArrayList<TransactionsGroup>();
		// Pre-order matters: a parent's own sum is set before its children add theirs to it, so
		// setGroupAmount on the parent never wipes out a child's contribution.
		enumerateGroupsRecursiveUsingBlock(lstGroups);
		for (TransactionsGroup group : lstGroups ) {
            double groupSum= 0.0d;
			for (TransactionDTO transactionDTO : (List<TransactionDTO>)group.transactionsArray) {
                // Incomes and expenses are summed over every transaction in the tree; each
                // transaction is counted once because each group sums only its own list.
                groupSum += transactionDTO.getReportCurrencyAmount();
				if (transactionDTO.getReportCurrencyAmount() < 0) {
					groupsSumExpenses += transactionDTO.getReportCurrencyAmount();
				}
				else {
					groupsSumIncomes += transactionDTO.getReportCurrencyAmount();
				}
			}
            group.setGroupAmount( NumberHelper.doubleNumber(groupSum));
            
            // Each group's own sum is added to every ancestor, e.g. a child with 20 under a parent
            // with its own 30 leaves the parent at 50 and the child at 20.
            TransactionsGroup parentGr = group.getParentGroup();
            while (parentGr != null) {
                parentGr.setGroupAmount(NumberHelper.doubleNumber(parentGr.getGroupAmount() + groupSum));
                parentGr = parentGr.getParentGroup();
            }
		}
		
		// The net total, e.g. incomes 300 and expenses -100 give 200, and a group with 50 then
		// gets 25 percent.
		double groupsSumTotal = groupsSumExpenses + groupsSumIncomes;
		ArrayList<TransactionsGroup> lstGroups2 = new ArrayList<TransactionsGroup>();
		enumerateGroupsRecursiveUsingBlock(lstGroups2);
		for (TransactionsGroup group : lstGroups2) {
			if (groupsSumTotal != 0d) {
				if (group.getGroupAmount()==0d) {
					group.setGroupAmountPercent(0d);
				}
				else {
					group.setGroupAmountPercent(100d * group.getGroupAmount()/groupsSumTotal);
				}
			}
			else {
				// When the net total is zero, percents are taken against incomes or against
				// expenses separately; if either side is zero, every group gets 0.
				if (groupsSumIncomes==0d || groupsSumExpenses==0d) {
					group.groupAmountPercent=0d;
				}
				else{
					if (group.getGroupAmount()==0d) {
						group.setGroupAmountPercent(0d);
					}
					else {
						if (group.getGroupAmount()<0) {
							// The divisor is the negative expenses sum, so with expenses -100 a
							// group at -50 gets 5000 / -100 = -50.
							group.setGroupAmountPercent(Math.abs((100d * group.getGroupAmount() )) / groupsSumExpenses );
						}
						else {
							group.setGroupAmountPercent((100d * group.getGroupAmount() )/groupsSumIncomes);
						}
					}
				}
			}
		}
	}	
	
    @Override
    public String toString() {
        // Includes the parent's toString, so the text repeats up the whole chain of ancestors.
        return "TransactionsGroup. Name: "+this.groupName+"; parentGroup: "+this.parentGroup;
    }	
    
    @Override
    public int hashCode() {
        // Only the name feeds the hash, which keeps it consistent with equals; since convert
        // methods rename groups, a group held in a hash-based collection can stop being found
        // after conversion.
        int hash = 1;
        hash = 109 * hash + (this.groupName != null ? this.groupName.hashCode() : 0);
        return hash;
    }	
    
    @Override
    public boolean equals(Object object) {
        if (object==null) {
            return false;
        }
        
        if (object==this) {
            return true;
        }
        
        if (!(object instanceof TransactionsGroup)) {
            return false;
        }
        
        TransactionsGroup objectGroup = (TransactionsGroup)object;
        
        boolean equal = false;
        // Groups are equal when name, group object and amount all match, with safeEquals handling
        // null fields; subgroups and transactions are not compared.
        if (ObdeTraManager.safeEquals(objectGroup.groupName, this.groupName) && ObdeTraManager.safeEquals(objectGroup.groupObject, this.groupObject) && ObdeTraManager.safeEquals(objectGroup.groupAmount, this.groupAmount)) {
            equal =true;
        }
        
        return equal;
    }
    
    /**
     * Expects expenses at value index 0 with the currency name at index 1, which
     * stringFromParamNum reads as the second value.
     */
    public String expensesStringFromGroupValuesArray(boolean showInReportCurrency) {
        return this.stringFromParamNum(0,showInReportCurrency);
    }
    
    /**
     * Post-order: subgroups are filtered before being tested themselves, and a false result from
     * the block removes the subgroup; the block must not be null.
     */
    public void filterSubGroupsRecursiveUsingBlock(FilterSubgroupsRecursiveInterface block) {
        if (this.subGroupesArray != null) {
            for (int i=0; i<this.subGroupesArray.size(); i++) {
                TransactionsGroup group = this.subGroupesArray.get(i);
                group.filterSubGroupsRecursiveUsingBlock(block);
                if (!block.checkCondition(group)) {
                    // Removal builds a new list and installs it through setSubGroupesArray, so the
                    // caller's original list is left intact and parent links are set again.
                    ArrayList<TransactionsGroup> array = new ArrayList<TransactionsGroup>(this.subGroupesArray);
                    array.remove(i);
                    
                    this.setSubGroupesArray(array);
                    // Stepping back keeps i on the element that moved into the removed slot, so no
                    // subgroup is skipped.
                    i--;
                }
            }
        }
    }
    
    public Double getGroupAmount() {
        return groupAmount;
    }
    
    public Double getGroupAmountPercent() {
        return groupAmountPercent;
    }
    
    public Integer getGroupColor() {
        return groupColor;
    }
    
    public String getGroupCurrencyName() {
        // Returns the value paired with the first CURRENCY_NAME entry; the names list must be
        // non-null, and the result is null when no such entry exists.
        for(int i=0;i<this.groupValuesNamesArray.size();i++) {
            if(this.groupValuesNamesArray.get(i).equals("CURRENCY_NAME")) {
                return (String)this.groupValuesArray.get(i);
            }
        }
        return null;
    }
    
    public String getGroupIconFilename() {
        return groupIconFilename;
    }
    
    public String getGroupName() {
        return groupName;
    }
    
    public Object getGroupObject() {
        return groupObject;
    }
    
    public int getGroupTableViewCellStyle() {
        return groupTableViewCellStyle;
    }
    
    public List<Object> getGroupValuesArray() {
        return groupValuesArray;
    }
    
    public List<Object> getGroupValuesNamesArray() {
        return groupValuesNamesArray;
    }
    
    public TransactionsGroup getParentGroup() {
        return parentGroup;
    }
    
    public List<TransactionsGroup> getSubGroupesArray() {
        return subGroupesArray;
    }
    
    public List<?> getTransactionsArray() {
        return transactionsArray;
    }
    
    public HashMap<String, Object> getUserDict() {
        return userDict;
    }
    
    /**
     * Expects incomes at value index 2, with the currency name at index 3 read as its second
     * value.
     */
    public String incomesStringFromGroupValuesArray(boolean showInReportCurrency) {
        return this.stringFromParamNum(2,showInReportCurrency);
    }
    
    public boolean isBudgetGroup() {
        return isBudgetGroup;
    }
    
    public boolean isCollapsed() {
        return isCollapsed;
    }
    
    /**
     * False when the names list is missing or the index is past its end; true for a null name or
     * any name other than CURRENCY_NAME, "/" or "%".
     */
    public boolean isNumberParam(int groupObjectParamNum) {
        if(this.getGroupValuesNamesArray()!=null) {
            if(groupObjectParamNum<this.getGroupValuesNamesArray().size()) {
                String groupNameString=(String)this.getGroupValuesNamesArray().get(groupObjectParamNum);
                return groupNameString==null || (!groupNameString.equals("CURRENCY_NAME") && !groupNameString.equals("/") && !groupNameString.equals("%"));
            }
            else{
                return false;
            }
        }
        return false;
    }
    
    /**
     * Looks for the group among direct children and returns the following sibling, or null if it
     * is the last one; only when it is not a direct child and fullSearch is set does the search go
     * depth-first into subgroups.
     */
    public TransactionsGroup nextGroupAfterGroup(TransactionsGroup group, boolean fullSearch) {
        if (this.subGroupesArray == null) {
            return null;
        }
        int index = this.subGroupesArray.indexOf(group);
        if (index != -1) {
            if (index+1<this.subGroupesArray.size()) {
                return (TransactionsGroup)(Object) this.subGroupesArray.get(index+1);
            }
        }
        else if (fullSearch) {
            // The first non-null answer from a subtree wins, so earlier subgroups take priority
            // over later ones.
            for (TransactionsGroup group2 : this.subGroupesArray) {
                TransactionsGroup nextGroup = group2.nextGroupAfterGroup(group, fullSearch);
                if (nextGroup!=null) {
                    return nextGroup;
                }
            }
        }
        
        return null;
    }
    
    public String remainingStringFromGroupValuesArray(boolean showInReportCurrency) {
        if (showInReportCurrency) {
            // Subtracts value 0 from value 2 and formats the result in the currency at index 1,
            // e.g. 500 and 200 give 300.
            return NumberFormatHelper.stringFromCurrencyNumber((Double)(((Double)this.groupValuesArray.get(2)) - ((Double)this.groupValuesArray.get(0))), (String)this.groupValuesArray.get(1),true,true);
        }else {
            return NumberFormatHelper.stringFromCurrencyNumber((Double)(((Double)this.groupValuesArray.get(2)) - ((Double)this.groupValuesArray.get(0))), (String)this.groupValuesArray.get(1));
        }
    }
    
    public void setCollapsed(boolean isCollapsed) {
        this.isCollapsed = isCollapsed;
    }
    
    public void setGroupAmount(Double groupAmount) {
        this.groupAmount = groupAmount;
    }
    
    public void setGroupAmountPercent(Double groupAmountPercent) {
        this.groupAmountPercent = groupAmountPercent;
    }
    
    public void setGroupColor(Integer groupColor) {
        this.groupColor = groupColor;
    }
    
    public void setGroupIconFilename(String groupIconFilename) {
        this.groupIconFilename = groupIconFilename;
    }
    
    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }
    
    public void setGroupObject(Object groupObject) {
        this.groupObject = groupObject;
    }
    
    public void setGroupTableViewCellStyle(int groupTableViewCellStyle) {
        this.groupTableViewCellStyle = groupTableViewCellStyle;
    }
    
    public void setGroupValuesArray(List<Object> groupValuesArray) {
        this.groupValuesArray = groupValuesArray;
    }
    
    public void setGroupValuesNamesArray(List<Object> groupValuesNamesArray) {
        this.groupValuesNamesArray = groupValuesNamesArray;
    }
    
    public void setIsBudgetGroup(boolean isBudgetGroup) {
        this.isBudgetGroup = isBudgetGroup;
    }
    
    public void setParentGroup(TransactionsGroup parentGroup) {
        this.parentGroup = parentGroup;
    }
    
    /**
     * The list is stored as given, not copied, and every child's parent link is pointed here, so a
     * group placed in two lists ends up with the last caller as its parent.
     */
    public void setSubGroupesArray(List<TransactionsGroup> subGroupesArray) {
        this.subGroupesArray = subGroupesArray;
        
        if(this.subGroupesArray!=null) {
            for(TransactionsGroup group: this.subGroupesArray) {
                group.setParentGroup(this);
            }
        }
    }
    
    public void setTransactionsArray(List<?> transactionsArray) {
        this.transactionsArray = transactionsArray;
    }
    
    public void setUserDict(HashMap<String, Object> userDict) {
        this.userDict = userDict;
    }
    
    /**
     * Builds display text from the name/value lists according to the cell style; the result is
     * trimmed, and an unknown style returns null.
     */
    public String stringFromGroupValuesArray(boolean showInReportCurrency) {
        String groupText= null;
        
        switch (this.groupTableViewCellStyle) {
            case 0:
            case 1:
            case 2:
            case 4:
                
            {
            	StringBuilder strBuilder=new StringBuilder();
                if(this.groupValuesNamesArray!=null) {
                    String strTmp=null;
                    for(int i=0;i<this.groupValuesNamesArray.size();i++) {
                        if(this.groupValuesNamesArray.get(i) instanceof String) {
                            String strParamName=(String)this.groupValuesNamesArray.get(i);
                            
                            // Among the amount names, only plain AMOUNT never takes the combined
                            // path and always goes through stringFromParamNum.
                            if(strParamName!=null && (strParamName.equals("AMOUNT") || strParamName.equals("AMOUNT_TOTAL") || strParamName.equals("ACCOUNT_BALANCE") || strParamName.equals("BUDGET_BALANCE") ||  strParamName.equals("EXPENSES") || strParamName.equals("INCOMES"))){
                                // an amount followed by its currency name is printed as one value
                                if(i+1<this.groupValuesNamesArray.size() && !strParamName.equals("AMOUNT") && this.groupValuesNamesArray.get(i+1).equals("CURRENCY_NAME")){
                                    // Example: names [AMOUNT_TOTAL, CURRENCY_NAME] with values
                                    // [12.5, a currency code] produce one formatted piece, and i++
                                    // skips the currency slot so it is not printed again.
                                    Double number= (Double)this.groupValuesArray.get(i);
                                    String currencyCode = (String)this.groupValuesArray.get(i+1);
                                    
                                    strTmp=NumberFormatHelper.stringFromCurrencyNumber(number,currencyCode);
                                    strTmp=NumberFormatHelper.formatAmountWithCurrency(strTmp,currencyCode);
                                    i++;
                                }
                                else {
                                    strTmp=this.stringFromParamNum(i,showInReportCurrency);
                                }
                            }
                            else{
                                strTmp=this.stringFromParamNum(i,showInReportCurrency);
                            }
                        }
                        
                        // Each piece gets a trailing space; the final trim at the end removes the
                        // last one.
                        strBuilder.append(String.format("%s ", strTmp));
                    }
                }
                
                groupText=strBuilder.toString();
                break;
            }
            case 3:
            {
                // Style 3 ignores the lists' order and shows incomes from index 2 and then
                // expenses from index 0.
                groupText=String.format("%s %s ",incomesStringFromGroupValuesArray(showInReportCurrency),expensesStringFromGroupValuesArray(showInReportCurrency));
                break;
            }
            default:
                break;
        }
        
        return groupText!=null?groupText.trim():groupText;
        
    }
    
    /**
     * Returns "" when the name is absent; the names list must be non-null because indexOf is
     * called on it directly.
     */
    public String stringFromParamNamed(String strParamName,boolean showInReportCurrency) {
        int paramIndex=this.groupValuesNamesArray.indexOf(strParamName);
        if(paramIndex==-1) {
            return "";
        }
        else{
            return this.stringFromParamNum(paramIndex,showInReportCurrency);
        }
    }
    
    /**
     * The value list must be at least as long as the names list, because the value at paramNum is
     * read without a bounds check.
     */
    public String stringFromParamNum(int paramNum,boolean showInReportCurrency) {
        if(this.groupValuesNamesArray==null) {
            return "";
        }
        
        Object objParamName= this.groupValuesNamesArray.get(paramNum);
        Object objParamValue= this.groupValuesArray.get(paramNum);
        
        Object objParamName2=null;
        Object objParamValue2=null;
        
        // The entry after paramNum is passed as a second name and value, usually the currency
        // name; at the last index both are null.
        if(this.groupValuesNamesArray!=null && paramNum+1<this.groupValuesNamesArray.size()) {
            objParamName2= this.groupValuesNamesArray.get(paramNum+1);
        }
        
        if(this.groupValuesArray!=null && paramNum+1<this.groupValuesArray.size()) {
            objParamValue2= this.groupValuesArray.get(paramNum+1);
        }
        return stringFromParamName((String)objParamName,objParamValue,(String)objParamName2, objParamValue2,showInReportCurrency);
    }
    
    private String stringFromParamName(String paramName,Object paramValue,String paramName2,Object paramValue2,boolean showInReportCurrency) {
        String outText="";
        if (paramName.equals("ACCOUNT_BALANCE")) {
            // An account balance is formatted with the second value as its currency, using flags
            // false and true.
            outText=NumberFormatHelper.stringFromCurrencyNumber((Double)paramValue, (String)paramValue2,false,true);
        }
        else if (paramName.equals("AMOUNT") || paramName.equals("AMOUNT_TOTAL") || paramName.equals("BUDGET_BALANCE") || paramName.equals("EXPENSES") || paramName.equals("INCOMES") || paramName.equals("BUDGET_BALANCE")) {
            if(paramName.equals("EXPENSES")) {
                // Expenses are negated before formatting, so a stored -40 is shown as 40.
                paramValue = - (Double)paramValue;
            }
            
            // In report currency the signed value is formatted with both flags true; otherwise
            // plain AMOUNT is shown as its absolute value and the other amounts keep their sign.
            if(showInReportCurrency) {
                outText= NumberFormatHelper.stringFromCurrencyNumber((Double)paramValue, (String)paramValue2,true,true);
            } else {
                if(paramName.equals("AMOUNT")) {
                    outText =NumberFormatHelper.stringFromCurrencyNumber(Math.abs((Double)paramValue), (String)paramValue2);
                } else {
                    outText =NumberFormatHelper.stringFromCurrencyNumber((Double)paramValue, (String)paramValue2);
                }
            }
            
        }
        else if (paramName.equals("AMOUNT_PERCENTS")) {
            Double percNumber= (Double)paramValue;
            
            String perceText = "";
            // Negative percents are formatted from the absolute value with a leading minus, e.g.
            // -12.5 gives "-12.50".
            if(percNumber<0) {
                perceText = String.format("-%2.2f",Math.abs(percNumber));
            }
            else {
                perceText = String.format("%2.2f",(Number)paramValue);
            }
            // Any dot produced by the format is swapped for the separator that NumberFormatHelper
            // reports.
            outText = perceText.replace(".",NumberFormatHelper.NUMBER_FORMATER_DECIMAL_SEPARATOR());
        }
        else{
            // Any other name is shown as the value's string form, so a null value prints as
            // "null".
            outText = "" + paramValue;
        }
        return outText;
    }
    
   
    /**
     * Colors follow pre-order position, so the root gets predefinedColor(0) and each descendant
     * the next index in walk order.
     */
    public void assignColors() {
        
        ArrayList<TransactionsGroup> groupsArray = new ArrayList<TransactionsGroup>();
        this.enumerateGroupsRecursiveUsingBlock(groupsArray);
        
        for (int i=0; i<groupsArray.size(); i++) {
            TransactionsGroup group = groupsArray .get(i);
            group.setGroupColor(MWColorHelper.predefinedColor(i));
            groupsArray.set(i, group);
        }
    }
    
    
    //MARK: Sort descriptor
    
    public static final Comparator<TransactionsGroup>	comparatorDesc = new Comparator<TransactionsGroup>() {
        @Override
        public int compare(TransactionsGroup a, TransactionsGroup b){
        	// Descending by groupAmount; a null amount would throw while unboxing, which the zero
        	// default on the field avoids.
        	return 	Double.valueOf(b.getGroupAmount()).compareTo(a.getGroupAmount());
        }
    };
    
    public static final Comparator<TransactionsGroup>	comparatorGroupAmount = new Comparator<TransactionsGroup>() {
        @Override
        public int compare(TransactionsGroup a, TransactionsGroup b){
        	// Ascending by groupAmount, the reverse of comparatorDesc.
        	return 	Double.valueOf(a.getGroupAmount()).compareTo(b.getGroupAmount());
        }        
    };
    
    public static final Comparator<TransactionsGroup>	comparatorByGroupObject_displayOrderConsideringGroup = new Comparator<TransactionsGroup>() {

		@Override
		public int compare(TransactionsGroup o1, TransactionsGroup o2) {
			int result = 0;

			Object groupObject1 = o1.getGroupObject();
			Object groupObject2 = o2.getGroupObject();

			// Pairs where either group object is not an Account compare as equal, so a stable sort
			// leaves those groups in their existing order.
			if (groupObject1 instanceof Account && groupObject2 instanceof Account) {
				result = ((Account) groupObject1).displayOrderConsideringGroup().compareTo(((Account) groupObject2).displayOrderConsideringGroup());
			}

			return result;
		}
    };
    //MARK: Filtering
    
    public interface FilterSubgroupsRecursiveTransaction2TransactionDTOInterface {
    	/**
    	 * Called once per transaction by convertTransactionsToDTOUsingBlock with the group, the
    	 * original Transaction and the DTO built from it.
    	 */
    	public void recursiveBlock(TransactionsGroup group, Transaction transaction, TransactionDTO transactionDTO);
    }
    
    public interface FilterSubgroupsRecursiveInterface {
    	
    	/**
    	 * In filterSubGroupsRecursiveUsingBlock a false result removes the group from its parent;
    	 * in enumerateGroupsRecursiveUsingBlock the result is ignored.
    	 */
    	public boolean checkCondition(TransactionsGroup group);
    	
    }
    
    /**
     * Creates a group with cell style 0 and no subgroup list. Methods that walk subgroups treat
     * a missing list as having no subgroups.
     */
    public static TransactionsGroup groupWithName(String groupName, List<?> transactionsArray) {
        TransactionsGroup group = new TransactionsGroup();
        group.setGroupTableViewCellStyle(0);
        group.setGroupName(groupName);
        group.setTransactionsArray(transactionsArray);
        
        return group;
    }
    
}
