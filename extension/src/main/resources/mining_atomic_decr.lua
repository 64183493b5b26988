-- Atomically takes up to KEYS[2] from the remaining mining amount stored at KEYS[1].
-- Returns {"1", mined, remaining} while the pool holds a positive amount,
-- or {"0", "0", "0"} when it is missing or exhausted.
local remain = tonumber(redis.call('GET', KEYS[1]))
if remain == nil or remain <= 0 then
    return { '0', '0', '0' }
end
local wanted = tonumber(KEYS[2])
if wanted < remain then
    -- the wanted amount is returned as given, so its decimals are kept:
    remain = remain - wanted
    redis.call('SET', KEYS[1], tostring(remain))
    return { '1', KEYS[2], tostring(remain) }
end
redis.call('SET', KEYS[1], '0')
return { '1', tostring(remain), '0' }
