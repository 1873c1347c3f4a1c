// Writes the translator's mapping data into the build output: the sections of the source
// mappings.json that the npm package minecraft-data doesn't hold as they are, the others filled
// from the package, which npm fetches into the build directory when it isn't there yet.
// node mappings.js VERSION PACKAGE_DIR SOURCE OUTPUT ENTITY_TYPES_SOURCE
const { execFileSync } = require('child_process')
const fs = require('fs')
const path = require('path')

const [version, packageDir, source, output, entityTypes] = process.argv.slice(2)
const JAVA = 'pc/26.1'
const BEDROCK = 'bedrock/1.26.30'
const data = path.join(packageDir, 'package', 'minecraft-data', 'data')

const manifest = path.join(packageDir, 'package', 'package.json')
if (!fs.existsSync(manifest) || JSON.parse(fs.readFileSync(manifest)).version !== version) {
  fs.mkdirSync(packageDir, { recursive: true })
  const tarball = execFileSync('npm', ['pack', 'minecraft-data@' + version, '--silent', '--pack-destination', packageDir]).toString().trim()
  execFileSync('tar', ['-xzf', path.join(packageDir, tarball), '-C', packageDir, 'package/minecraft-data/data/' + JAVA,
    'package/minecraft-data/data/' + BEDROCK, 'package/package.json'])
  fs.rmSync(path.join(packageDir, tarball))
}
const read = (file) => JSON.parse(fs.readFileSync(path.join(data, file)))
// "minecraft:name[key=value,...]" with the properties sorted, or the bare name without any.
const state = (name, properties) => 'minecraft:' + name + (properties.length ? '[' + properties.sort().join(',') + ']' : '')
const bare = (value) => value.replace(/\[\]$/, '')

const mappings = JSON.parse(fs.readFileSync(source))
mappings.java_items = Object.fromEntries(read(JAVA + '/items.json').map((item) => ['minecraft:' + item.name, item.id]))

// A block's states count through its properties' values, the last property the fastest.
mappings.java_block_states = []
for (const block of read(JAVA + '/blocks.json').sort((a, b) => a.minStateId - b.minStateId)) {
  let states = [[]]
  for (const property of block.states) {
    const values = property.type === 'bool' ? ['true', 'false'] : property.values
    states = states.flatMap((properties) => values.map((value) => [...properties, property.name + '=' + value]))
  }
  states.forEach((properties) => mappings.java_block_states.push(state(block.name, properties)))
}

mappings.bedrock_block_states = read(BEDROCK + '/blockStates.json')
  .map((block) => state(block.name, Object.entries(block.states).map(([key, value]) => key + '=' + value.value)))
mappings.bedrock_to_java_block_states = Object.fromEntries(Object.entries(read(BEDROCK + '/blocksB2J.json')).map(([bedrock, java]) => {
  const open = bedrock.indexOf('[')
  // The package gives every chest as a double chest's right half; the translator pairs no chests.
  return [state(bedrock.substring(10, open), bedrock.slice(open + 1, -1).split(',').filter((property) => property)), bare(java).replace('type=right', 'type=single')]
}))

const javaItems = new Set(Object.keys(mappings.java_items))
mappings.bedrock_to_java_meta_items = Object.fromEntries(read(BEDROCK + '/items.json').map((item) => 'minecraft:' + item.name)
  .filter((name) => javaItems.has(name)).map((name) => [name, { default: { identifier: name } }]))

const types = new Set(fs.readFileSync(entityTypes, 'utf8').match(/^ {4}[A-Z0-9_]+(?=\()/gm).map((type) => type.trim()))
mappings.java_entity_data_fields = Object.fromEntries(read(JAVA + '/entities.json').filter((entity) => types.has(entity.name.toUpperCase()))
  .map((entity) => [entity.name, entity.metadataKeys.map((key) => key.toUpperCase())]))

// The registries the translator reads, as plain JSON: typed NBT loses its types.
const plain = (tag) => tag.type === 'compound' ? Object.fromEntries(Object.entries(tag.value).map(([key, value]) => [key, plain(value)]))
  : tag.type === 'list' ? tag.value.value.map((value) => plain({ type: tag.value.type, value })) : tag.value
const registries = read(JAVA + '/loginPacket.json').dimensionCodec
mappings.java_registries = Object.fromEntries(['cat_variant', 'cat_sound_variant', 'chicken_variant', 'chicken_sound_variant', 'cow_variant',
  'cow_sound_variant', 'pig_variant', 'pig_sound_variant', 'wolf_sound_variant', 'world_clock'].map((name) => 'minecraft:' + name)
  .map((name) => [name, Object.fromEntries(registries[name].entries.map((entry) => [entry.key, plain(entry.value)]))]))

fs.mkdirSync(path.dirname(output), { recursive: true })
fs.writeFileSync(output, JSON.stringify(mappings))
