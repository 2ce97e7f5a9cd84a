// Stand-in DHT for runs of the app: two real BitTorrent DHT nodes (npm's bittorrent-dht) on
// 127.0.0.1. Node A is the bootstrap node the app is pointed at; node B joins through A and
// announces each artist node's HTTP port under the infohash of its map cell,
// SHA-1("vellavik:geo:<geohash>"), at every precision the app may ask for (1 to 5), as a real
// artist node does.
// Usage: node dht-stand-in.mjs <portA or 0> [lat,lng,httpPort ...]; prints "ready <portA>".
import DHT from 'bittorrent-dht'
import { createHash } from 'node:crypto'

const ALPHABET = '0123456789bcdefghjkmnpqrstuvwxyz'

function geohash (lat, lng, precision) {
  const lo = [-90, -180]
  const hi = [90, 180]
  const value = [lat, lng]
  let out = ''
  let bits = 0
  let ch = 0
  while (out.length < precision) {
    const axis = bits % 2 === 0 ? 1 : 0
    const mid = (lo[axis] + hi[axis]) / 2
    ch <<= 1
    if (value[axis] >= mid) { ch |= 1; lo[axis] = mid } else { hi[axis] = mid }
    bits++
    if (bits % 5 === 0) { out += ALPHABET[ch]; ch = 0 }
  }
  return out
}

const [portArg, ...artists] = process.argv.slice(2)
const a = new DHT({ bootstrap: false })
a.listen(Number(portArg || 0), '127.0.0.1', () => {
  const portA = a.address().port
  const b = new DHT({ bootstrap: [`127.0.0.1:${portA}`] })
  b.listen(0, '127.0.0.1')
  b.on('ready', async () => {
    for (const spec of artists) {
      const [lat, lng, httpPort] = spec.split(',').map(Number)
      for (let p = 1; p <= 5; p++) {
        const cell = geohash(lat, lng, p)
        const infohash = createHash('sha1').update(`vellavik:geo:${cell}`).digest()
        await new Promise((resolve) => b.announce(infohash, httpPort, () => resolve()))
      }
    }
    console.log(`ready ${portA}`)
  })
})
process.stdin.on('end', () => process.exit(0))
process.stdin.resume()
