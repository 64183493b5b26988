/*
 * Wraps the inherited WarpDb in a transactional Spring component. Each public method, when called
 * through the bean, runs in a transaction. This lets query and tx run a caller's lambda, as
 * UtxoService does, inside a single transaction. The class also offers save, remove and update
 * helpers, reads of SyncBlock rows per currency with the newest height first, lookups of
 * hot-wallet addresses by address or BIP index, and the reading and cancelling of deposit requests
 * tied to a block hash.
 */
package com.dallevex.crypto.hd;

import com.dallevex.crypto.enums.DepositStatus;
import com.dallevex.crypto.hd.model.DepositRequest;
import com.dallevex.crypto.hd.model.HDHotWalletAddress;
import com.dallevex.crypto.hd.model.SyncBlock;
import com.dallevex.crypto.service.AbstractDbService;
import com.dallevex.crypto.store.AbstractEntity;
import com.dallevex.crypto.store.EntitySupport;
import com.dallevex.warpdb.WarpDb;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Transactional
public class BlockChainHandler extends AbstractDbService {

	public <T> T query(final Function<WarpDb, T> fn) {
		return fn.apply(db);
	}

	public void tx(final Runnable fn) {
		fn.run();
	}

	public void save(final EntitySupport entity) {
		db.save(entity);
	}

	/**
	 * An empty list is skipped, so db.save is never called with an empty array.
	 */
	public void save(final List<? extends EntitySupport> list) {
		if (!list.isEmpty()) {
			db.save(list.toArray(new EntitySupport[list.size()]));
		}
	}

	public void save(final EntitySupport... entities) {
		if (entities.length > 0) {
			db.save(entities);
		}
	}

	public <T> void remove(final EntitySupport entity) {
		db.remove(entity);
	}

	/**
	 * Unlike save, this does not check for an empty list and passes an empty array through.
	 */
	public <T> void remove(final List<T> entities) {
		db.remove(entities.toArray());
	}

	public List<SyncBlock> getRecentBlocks(final String currency, final int limit) {
		return db.from(SyncBlock.class).where("currency=?", currency).orderBy("height").desc().limit(limit).list();
	}

	/**
	 * Averages only the positive fees of the latest limit blocks. Fees 0, 2 and 4 give (2+4)/2 =
	 * 3, and fees 1, 1 and 1 give 1. Division keeps 18 decimals rounded down, so 1/3 becomes
	 * 0.333…3, and with no positive fee the result is 0.
	 */
	public BigDecimal getFeeByRecentBlocks(final String currency, final int limit) {
		final List<SyncBlock> blocks = db.from(SyncBlock.class).where("currency=?", currency).orderBy("height").desc()
				.limit(limit).list();
		final List<BigDecimal> fees = blocks.stream().map(block -> block.fee).filter(fee -> fee.signum() > 0)
				.collect(Collectors.toList());
		final BigDecimal total = fees.stream().reduce(BigDecimal.ZERO, (a, b) -> a.add(b));
		return fees.size() > 0 ? total.divide(BigDecimal.valueOf(fees.size()), 18, RoundingMode.DOWN)
				: BigDecimal.valueOf(0);
	}

	/**
	 * This is the row with the highest height for the currency, the newest synced block.
	 */
	public SyncBlock getCurrentBlock(final String currency) {
		return db.from(SyncBlock.class).where("currency=?", currency).orderBy("height").desc().first();
	}

	/**
	 * fromBipIndex is inclusive, and results come in ascending bipIndex order, so a next page
	 * starts one past the last index returned.
	 */
	public List<HDHotWalletAddress> getHotWalletAddresses(String currency, int fromBipIndex, int maxResults) {
		return db.from(HDHotWalletAddress.class).where("currency = ? AND bipIndex >= ?", currency, fromBipIndex)
				.orderBy("bipIndex").limit(maxResults).list();
	}

	public HDHotWalletAddress getHotWalletAddressByAddress(String address) {
		return db.from(HDHotWalletAddress.class).where("address = ?", address).first();
	}

	public HDHotWalletAddress getHotWalletAddressByBipIndex(String currency, int bipIndex) {
		return db.from(HDHotWalletAddress.class).where("currency = ? AND bipIndex = ?", currency, bipIndex).first();
	}

	public List<DepositRequest> getDepositRequests(SyncBlock block) {
		return db.from(DepositRequest.class).where("blockHash = ?", block.hash).list();
	}

	/**
	 * A true cancelledOk gives CANCELLED, otherwise NEED_CANCEL. The version is raised by hand,
	 * and only status, updatedAt and version are written, so any other in-memory change to req is
	 * not saved here.
	 */
	public void setDepositRequestCancelled(final DepositRequest req, final boolean cancelledOk) {
		req.status = cancelledOk ? DepositStatus.CANCELLED : DepositStatus.NEED_CANCEL;
		logger.info("[HDHotWallet] will set deposit request {} status to: {}", req.uniqueId, req.status);
		req.updatedAt = System.currentTimeMillis();
		req.version = req.version + 1;
		db.updateProperties(req, "status", "updatedAt", "version");
	}

	public void update(final List<? extends AbstractEntity> list) {
		update(list.toArray(new AbstractEntity[list.size()]));
	}

	public void update(final AbstractEntity... entities) {
		db.update(entities);
	}
}
