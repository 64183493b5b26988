/*
 * Scans Bitcoin Cash blocks for the hot wallet and is created only when crypto.wallet.bch.enabled
 * is true. processBlock walks every transaction id of a block and fetches and decodes each one
 * through BchRpcService. It records deposits and UTXOs for outputs paying to known addresses, then
 * marks stored UTXOs spent by the transaction's inputs and books the fee. After all transactions,
 * calculateFee derives a fee rate from the coinbase and the block is saved. The start point and
 * confirmation depth come from configuration.
 */
package com.dallevex.crypto.hd.bitcoin.bch;

import com.dallevex.crypto.blockchain.hd.address.BtcAddressGenerator;
import com.dallevex.crypto.hd.AbstractRpcService;
import com.dallevex.crypto.hd.BlockData;
import com.dallevex.crypto.hd.UtxoService;
import com.dallevex.crypto.hd.bitcoin.BitcoinBlockChainService;
import com.dallevex.crypto.hd.bitcoin.BitcoinTransaction;
import com.dallevex.crypto.hd.model.SyncBlock;
import com.dallevex.crypto.hd.model.SyncUTXO;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(name = "crypto.wallet.bch.enabled", havingValue = "true")
public class BchBlockChainService extends BitcoinBlockChainService {

    public BchBlockChainService(@Autowired BtcAddressGenerator addressGenerator) {
        super(addressGenerator, "BCH", "BTC");
    }

    /**
     * Paired with the start hash below; both are overridable by properties and are handed to the
     * base class as the scan start point.
     */
    @Value("${crypto.wallet.bch.start-block-height:543510}")
    long startBlockHeight = 543510;

    @Value("${crypto.wallet.bch.start-block-hash:000000000000000000c1574076ec32c89550eac237cef98d4084b1556119cdb8}")
    String startBlockHash = "000000000000000000c1574076ec32c89550eac237cef98d4084b1556119cdb8";

    /**
     * Confirmation depth returned by getSafeBlockConfirms, 3 by default here against 2 for BTC.
     */
    @Value("${crypto.wallet.bch.safe-block-confirms:3}")
    int safeBlockConfirms = 3;

    @Autowired
    BchRpcService rpcService;

    @Autowired
    UtxoService utxoService;

    @Override
    protected AbstractRpcService getRpcService() {
        return rpcService;
    }

    @Override
    protected long getStartBlockHeight() {
        return this.startBlockHeight;
    }

    @Override
    protected String getStartBlockHash() {
        return this.startBlockHash;
    }

    @Override
    protected long getSafeBlockConfirms() {
        return this.safeBlockConfirms;
    }

    /**
     * Estimates the average fee per byte of the block. The subsidy starts at 50 and halves once
     * per 210000 blocks, so height 543510 gives n = 2 and a reward of 12.5. The coinbase outputs
     * minus that reward are the fees collected.
     */
    protected double calculateFee(BchBlock btcBlock) {
        double reward = 50.0;
        long n = btcBlock.height / 210000;
        for (int i = 0; i < n; i++) {
            reward = reward / 2;
        }
        // The first transaction of a block is its coinbase, so this adds two RPC calls per block
        // on top of those in processBlock.
        String rawTx = rpcService.rpcGetRawTransaction(btcBlock.tx.get(0));
        // calculate fee:
        BitcoinTransaction tx = rpcService.rpcDecodeRawTransaction(rawTx);
        double fee = tx.vout.stream().mapToDouble(out -> out.value.doubleValue()).sum() - reward;
        // fee per byte of block body, excluding the 80-byte header:
        long bodySize = btcBlock.size - 80;
        // Example: fees of 0.1 in a block of size 1000080 give 0.1 / 1000000 = 1e-7 per byte. A
        // size of 80 or less returns 0 instead of dividing by zero or a negative number.
        return bodySize > 0 ? (fee / bodySize) : 0.0;
    }

    @Override
    protected SyncBlock processBlock(BlockData block) {
        BchBlock bchBlock = (BchBlock) block;

        // Each id costs two RPC calls, raw fetch then decode, and transactions are handled in
        // block order.
        bchBlock.tx.forEach(txHash -> {
            logger.debug("[HDHotWallet] process {} transaction: {}...", this.baseCurrency, txHash);
            String rawTx = rpcService.rpcGetRawTransaction(txHash);
            BitcoinTransaction tx = rpcService.rpcDecodeRawTransaction(rawTx);

            // find deposit to address:

            tx.vout.forEach(out -> {
                // Outputs failing isValidTxOut are skipped before their address list is read
                // below.
                if (!out.isValidTxOut()) {
                    return;
                }
                // Only the first address of the output script is matched against wallet addresses.
                String address = out.scriptPubKey.addresses.get(0);
                // Truncated toward zero to 18 decimals, so 0.5 becomes 0.500000000000000000. The
                // unscaled out.value is what gets summed for the fee further down.
                BigDecimal value = out.value.setScale(18, RoundingMode.DOWN);
                if (value.signum() <= 0) {
                    logger.error(
                            "[HDHotWallet] deposit value is not positive: {} in tx {}, index={}...",
                            value, this.baseCurrency, out.value, tx.getHash(), out.n);
                    return;
                }

                // find bip index for address:

                int bipIndex = getBipIndex(address);
                // getBipIndex decides the case. A positive index is a deposit that gets both a
                // deposit request and a UTXO, index 0 gets only a UTXO, and any other value
                // creates nothing.
                if (bipIndex > 0) {
                    // it's a deposit:
                    logger.info("[HDHotWallet] deposit found: address {}, {} {} in tx {}, index={}...",
                            address, this.baseCurrency, out.value, tx.getHash(), out.n);
                    // unique id = ${blockHash}#${txHash}#${vout[x].n}:
                    String uniqueId = String.format("%s#%s#%s", block.getHash(), tx.getHash(), out.n);

                    // The unique id includes the block hash, so the same output seen in a
                    // different block yields a different id.
                    createDepositRequest(this.baseCurrency, false, block.getHeight(), block.getHash(), address,
                            uniqueId, value);

                    // create new UTXO by deposit:
                    utxoService.createNewUTXO(this.baseCurrency, bipIndex, address, block.getHeight(), block.getHash(),
                            value, tx.getHash(), out.scriptPubKey.hex, out.n);
                } else if (bipIndex == 0) {
                    // a transaction to internal address:
                    logger.info("[HDHotWallet] tx to internal address {}, {} {} in tx {}, index={}...",
                            address, this.baseCurrency, out.value, tx.getHash(), out.n);
                    // create new UTXO:
                    utxoService.createNewUTXO(this.baseCurrency, bipIndex, address, block.getHeight(), block.getHash(),
                            value, tx.getHash(), out.scriptPubKey.hex, out.n);
                }
            });

            // find known UTXOs spent by this tx's inputs:

            BigDecimal[] vinAmount = new BigDecimal[] { BigDecimal.ZERO };
            // Collects stored UTXOs this transaction spends. vinAmount is a one-element array
            // because the lambda cannot reassign a local variable.
            List<SyncUTXO> usedUtxoList = new ArrayList<>();
            tx.vin.forEach(in -> {
                // Each input is matched by previous txid and output index; inputs with no stored
                // UTXO add nothing to vinAmount.
                SyncUTXO utxo = getBlockChainHandler().query(db -> db.from(SyncUTXO.class)
                        .where("tx= ? AND outputIndex = ?", in.txid, in.vout).first());
                if (utxo != null) {
                    usedUtxoList.add(utxo);
                    vinAmount[0] = vinAmount[0].add(utxo.amount);
                }
            });

            // set utxo used:

            usedUtxoList.forEach(utxo -> {
                // These changes are made in memory only and are written back by the update call
                // below.
                utxo.used = true;
                utxo.usedInBlockHash = block.getHash();
                utxo.usedInBlockHeight = block.getHeight();
            });
            // A fee is booked only for transactions spending at least one known UTXO. For example,
            // known inputs of 1.0 and outputs totalling 0.9999 give a fee of 0.0001, keyed by
            // block hash and tx hash.
            if (!usedUtxoList.isEmpty()) {
                // transaction fee is (sum of vin) - (sum of vout):
                BigDecimal voutAmount = tx.vout.stream().map(out -> out.value).reduce(BigDecimal.ZERO,
                        (total, value) -> total.add(value));
                // process tx fee:
                createTxFee(this.baseCurrency, block.getHash(), block.getHeight(),
                        block.getHash() + "#" + tx.getHash(), tx.getHash(), vinAmount[0].subtract(voutAmount));
                getBlockChainHandler().update(usedUtxoList);
            }
        });

        // Runs after all transactions are processed, and the block is then saved with this rate.
        double feePerByte = calculateFee(bchBlock);
        return saveBlock(block.getHeight(), block.getHash(), feePerByte);
    }
}
