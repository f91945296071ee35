/*
 * Reorders sync commands before they are applied. sortUpdateSyncCommands sorts a copy by a
 * per-type rank, breaking ties on transaction subtype, revision, order and objectGID. It then
 * rearranges the type-7 run so each parent precedes its children, and moves non-delete type-19
 * commands ahead of the first type-1 command. sortUpdateTransferBudgetTransactionSyncCommands is a
 * separate stable pass that pushes budget-transfer commands to the end.
 */
package com.obdetra.libmoneywiz.Core.ObdeTraManager;

import com.obdetra.libmoneywiz.libSyncEverything.SyncCommandDTO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ObdeTraManager_Sync {

	public static ArrayList<SyncCommandDTO> sortUpdateSyncCommands(ArrayList<SyncCommandDTO> syncCommands)
	{
		ArrayList<SyncCommandDTO> result = new ArrayList(syncCommands);
		// sort rank of each object type, indexed by objectType
		final int[] cmp = {7, 8, 11, 10, 12, 13, 15, 1, 0, 16, 14, 6, 17, 18, 3, 4, 5, 19, 2, 9};
		Collections.sort(result, new Comparator<SyncCommandDTO>() {
			@Override
			public int compare(SyncCommandDTO lhs, SyncCommandDTO rhs) {

				// Types 20 and up have no entry in cmp, so any pair involving one is ordered by
				// raw type number.
				if (lhs.objectType >= 20 || rhs.objectType >= 20)
					return ((Integer) lhs.objectType).compareTo(rhs.objectType);

				// object type 1 is a transaction
				boolean isLSplitTransaction = lhs.objectType == 1 && lhs.objectDataXML.contains("Transfer budget transaction");
				boolean isRSplitTransaction = rhs.objectType == 1 && rhs.objectDataXML.contains("Transfer budget transaction");

				// A budget-transfer transaction takes the rank of type 2 (cmp[2] = 11 rather than
				// cmp[1] = 8) and, on a tie, sorts after the type-2 command; two budget transfers
				// fall back to revision, order, then objectGID.
				if (isLSplitTransaction && !isRSplitTransaction) {
					return cmp[2] < cmp[rhs.objectType] ? -1 : 1;
				} else if (!isLSplitTransaction && isRSplitTransaction) {
					return cmp[lhs.objectType] <= cmp[2] ? -1 : 1;
				} else if (isLSplitTransaction && isRSplitTransaction) {
					if (lhs.revision < rhs.revision)
						return -1;
					else if (lhs. revision > rhs.revision)
						return 1;
					else if (lhs.order < rhs.order)
						return -1;
					else if (lhs.order > rhs.order)
						return 1;
					else return lhs.objectGID.compareTo(rhs.objectGID);
				}

				// Example: a type-8 command (rank 0) sorts before type 7 (rank 1), which sorts
				// before type 1 (rank 8).
				if (cmp[lhs.objectType] < cmp[rhs.objectType]) {
					return -1;
				} else if (cmp[lhs.objectType] > cmp[rhs.objectType]) {
					return 1;
				} else {

					// Only transaction commands get their XML parsed here; for other types the
					// lookups below read whatever objectDataDict already holds.
					if (lhs.objectType == 1) {
						if (!lhs.objectDataDictValid)
							lhs.parseObjectDataXML();

						if (!rhs.objectDataDictValid)
							rhs.parseObjectDataXML();
					}

					String strL = (String)lhs.objectDataDict.get("type");
					String strR = (String)rhs.objectDataDict.get("type");

					// Within equal rank, transfer-deposit transactions go after all others and
					// refunds after everything but deposits; the deposit test runs first, so a
					// deposit follows a refund.
					if (lhs.objectType == 1 && strL != null && strL.equals("Transfer deposit transaction") && (strR == null || (strR != null && !strR.equals("Transfer deposit transaction")))) {
						return 1;
					} else if (lhs.objectType == 1 && strR != null && strR.equals("Transfer deposit transaction") && (strL == null || (strL != null && !strL.equals("Transfer deposit transaction")))) {
						return -1;
					}
					//Order refund transactions last
					else if (lhs.objectType == 1 && strL != null && strL.equals("Refund transaction") && (strR == null || (strR != null && !strR.equals("Refund transaction")))) {
						return 1;
					} else if (lhs.objectType == 1 && strR != null && strR.equals("Refund transaction") && (strL == null || (strL != null && !strL.equals("Refund transaction")))) {
						return -1;
					} else if (lhs.revision < rhs.revision)
						return -1;
					else if (lhs. revision > rhs.revision)
						return 1;
					else if (lhs.order < rhs.order)
						return -1;
					else if (lhs.order > rhs.order)
						return 1;
					else return lhs.objectGID.compareTo(rhs.objectGID);
				}
			}
		});

		//Process parent categories (object type 7)
		int startParentCategoriesIndex = -1;
		int parentCategoriesCount = 0;

		// Finds the first type-7 command and the length of the consecutive type-7 run starting
		// there; if the run reaches the end of the list, the count becomes size minus start.
		for (int i = 0; i < result.size(); i++) {
			SyncCommandDTO syncCommandDTO = result.get(i);
			if (syncCommandDTO.objectType == 7) {
				startParentCategoriesIndex = i;
				break;
			}
		}

		if (startParentCategoriesIndex != -1) {
			for (int i = startParentCategoriesIndex + 1; i < result.size(); i++) {
				SyncCommandDTO syncCommandDTO = result.get(i);
				if (syncCommandDTO.objectType != 7) {
					parentCategoriesCount = i - startParentCategoriesIndex;
					break;
				}
			}

			if (parentCategoriesCount == 0)
				parentCategoriesCount = result.size() - startParentCategoriesIndex;
		}

		if (startParentCategoriesIndex != -1 && parentCategoriesCount > 0) {
			List<SyncCommandDTO> parentArray = new ArrayList<SyncCommandDTO>(result.subList(startParentCategoriesIndex, startParentCategoriesIndex + parentCategoriesCount));

			// Both lists are index-aligned with parentArray; a missing or empty parentCategoryGID
			// is stored as null.
			List<Object> parentIds = new ArrayList<Object>(parentArray.size());
			List<Object> objectIds = new ArrayList<Object>(parentArray.size());

			//Prepare id's
			for (SyncCommandDTO syncCommandDTO:parentArray) {

				if (!syncCommandDTO.objectDataDictValid)
					syncCommandDTO.parseObjectDataXML();

				String parentCategoryGID = (String) syncCommandDTO.objectDataDict.get("parentCategoryGID");

				if (parentCategoryGID != null && parentCategoryGID.length() > 0)
					parentIds.add(parentCategoryGID);
				else
					parentIds.add(null);

				objectIds.add(syncCommandDTO.objectGID);
			}

			ArrayList<SyncCommandDTO> sortedParentCategories = new ArrayList<SyncCommandDTO>();

			// Each pass places every category whose parent GID is no longer among the unplaced
			// objectIds. Example: child B listed before root A gets A placed in pass one and B in
			// pass two.
			while (sortedParentCategories.size() < parentArray.size()) {
				boolean hasNewAdded = false;

				for (int i = 0; i < parentArray.size(); i++) {
					SyncCommandDTO syncCommandDTO = parentArray.get(i);

					// Placed slots are nulled, and instanceof is false for null, so they are
					// skipped.
					if (!(syncCommandDTO instanceof SyncCommandDTO))
						continue;

					if (!objectIds.contains(parentIds.get(i))) {
						sortedParentCategories.add(syncCommandDTO);

						// The id is overwritten with a marker rather than removed, so indices stay
						// aligned with parentIds and this category's children become placeable.
						objectIds.set(i, "xxx");
						parentArray.set(i, null);

						hasNewAdded = true;
					}
				}

				// Stops when a pass adds nothing, for example with a parent cycle. Those
				// categories are appended after the placed ones.
				if (!hasNewAdded)
					break;
			}

			for (SyncCommandDTO syncCommandDTO : parentArray) {
				if (syncCommandDTO != null)
					sortedParentCategories.add(syncCommandDTO);
			}

			ArrayList<SyncCommandDTO> newResult = new ArrayList<SyncCommandDTO>();
			newResult.addAll(result);

			int currentIndex = 0;
			for (SyncCommandDTO syncCommandDTO : sortedParentCategories) {
				// Overwrites every slot of the type-7 run.
				newResult.set(currentIndex + startParentCategoriesIndex, syncCommandDTO);
				currentIndex++;
			}

			result = newResult;
		}

		//Process scheduled transactions (object type 19, command 2 is a delete)
		ArrayList<SyncCommandDTO> scheduledTransactionsArray = new ArrayList<SyncCommandDTO>(20);

		// Becomes the index the first type-1 command will have once earlier scheduled commands are
		// removed. Example: scheduled commands at 2 and 3 and the first type-1 at 5 give 5 - 2 =
		// 3.
		int firstScheduledOrder = -1;

		for (int i= 0; i < result.size(); i++) {
			SyncCommandDTO syncCommandDTO = result.get(i);

			if ((syncCommandDTO.objectType == 19) && ( syncCommandDTO.commandId != 2)) {
				scheduledTransactionsArray.add(syncCommandDTO);
			} else {
				if (firstScheduledOrder == -1 && syncCommandDTO.objectType == 1)
					firstScheduledOrder = i - scheduledTransactionsArray.size();
			}
		}

		if (firstScheduledOrder != -1 && scheduledTransactionsArray.size() > 0) {

			// Moves these scheduled commands before the first type-1 command. Nothing is moved
			// if there are no type-1 commands. They are removed by identity, since equals matches
			// on objectGID and would also drop a delete of the same scheduled transaction.
			for (SyncCommandDTO syncCommandDTO : scheduledTransactionsArray)
				for (int j = result.size() - 1; j >= 0; j--)
					if (result.get(j) == syncCommandDTO) result.remove(j);
			result.addAll(firstScheduledOrder, scheduledTransactionsArray);
		}

		return result;
	}

	/**
	 * Stable partition: commands whose objectDataDict has type "Transfer budget transaction" move
	 * to the end, and the rest keep their order. Since no XML is parsed here, commands without a
	 * dictionary, and null entries, stay with the rest.
	 */
	public static ArrayList<SyncCommandDTO> sortUpdateTransferBudgetTransactionSyncCommands(ArrayList<SyncCommandDTO> syncCommands)
	{
		ArrayList<SyncCommandDTO> result = new ArrayList(syncCommands);

		List<SyncCommandDTO> newSyncCommands = new ArrayList<SyncCommandDTO>();
		List<SyncCommandDTO> transferSyncCommands = new ArrayList<SyncCommandDTO>();

		for (int i = 0; i < result.size(); i++) {
			SyncCommandDTO syncCommandDTO = result.get(i);
			String type = null;

			if (syncCommandDTO != null && syncCommandDTO.objectDataDict != null)
				type = (String)syncCommandDTO.objectDataDict.get("type");

			if (type != null && type.equals("Transfer budget transaction"))
				transferSyncCommands.add(syncCommandDTO);
			else
				newSyncCommands.add(syncCommandDTO);
		}

		newSyncCommands.addAll(transferSyncCommands);

		return (ArrayList)newSyncCommands;
	}
}
