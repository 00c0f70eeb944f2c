// Android build step for Maven, run by gmavenplus-plugin in generate-sources (see pom.xml).
//  1. unpacks every resolved .aar (any scope) to target/aar/ and puts its classes.jar (+ libs/*.jar)
//     on Maven's compile/test classpath (scopes are kept);
//  2. on unpacking, rewrites the few aapt2-only constructs in the AAR's res/ so that Debian's aapt v1
//     (API-29 framework) accepts them (after changing them here: rm -rf target/aar);
//  3. merges the AARs' manifest entries (components, meta-data, permissions) into the app manifest
//     and runs aapt: target/android/resources.ap_ + R.java for the app package + R.txt;
//  4. writes an R class for every AAR package (its own symbols, ids taken from the app's R.txt);
//     test-scope AARs get theirs in the test sources;
//  5. writes com/android/tools/test_config.properties so Robolectric uses that resource apk.
// Steps 2-4 are skipped when no input changed.
import java.util.zip.ZipFile
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.apache.maven.artifact.DefaultArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import org.w3c.dom.Element
import org.w3c.dom.Node

def prop = { String k, String dflt -> project.properties.getProperty(k) ?: dflt }
File base = project.basedir
File target = new File(project.build.directory)
File manifest = new File(base, prop('android.manifest', 'src/main/AndroidManifest.xml'))
File appRes = new File(base, prop('android.res', 'src/main/res'))
File appAssets = new File(base, prop('android.assets', 'src/main/assets'))
String aapt = prop('android.aapt', 'aapt')
String framework = prop('android.framework', '/usr/share/android-framework-res/framework-res.apk')
int maxApi = prop('android.aapt.maxApi', '29') as int       // API level of the framework aapt compiles against
File aarRoot = new File(target, 'aar')
File outDir = new File(target, 'android')
File genDir = new File(target, 'generated-sources/android-r')
File testGenDir = new File(target, 'generated-test-sources/android-r')
File apk = new File(outDir, 'resources.ap_')
File mergedManifest = new File(outDir, 'AndroidManifest.xml')
String appPkg = prop('android.package', null) ?: (manifest.text =~ /package\s*=\s*"([^"]+)"/)[0][1]

// ---------------------------------------------------------------- 1. AARs -> classpath
def unzip = { File zip, File dest ->
    new ZipFile(zip).withCloseable { zf ->
        zf.entries().each { e ->
            File f = new File(dest, e.name)
            if (!f.canonicalPath.startsWith(dest.canonicalPath)) return
            if (e.directory) { f.mkdirs(); return }
            f.parentFile.mkdirs()
            f.withOutputStream { os -> os << zf.getInputStream(e) }
        }
    }
}

def libs = []       // all AARs, main scopes first; test-scope ones are flagged
def extraJars = []
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    File dir = new File(aarRoot, "${a.groupId}/${a.artifactId}-${a.baseVersion}")
    File stamp = new File(dir, '.unpacked')
    if (!stamp.exists() || stamp.lastModified() < a.file.lastModified()) {
        dir.deleteDir()
        unzip(a.file, dir)
        fixResources(new File(dir, 'res'), maxApi)
        stamp.text = a.file.path
    }
    File classes = new File(dir, 'classes.jar')
    def handler = new DefaultArtifactHandler('aar')
    handler.extension = 'aar'; handler.language = 'java'; handler.addedToClasspath = true
    a.artifactHandler = handler
    a.file = classes
    new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }?.each { j ->
        def x = new DefaultArtifact(a.groupId, "${a.artifactId}-libs-${j.name - '.jar'}", a.version,
                                    a.scope, 'jar', null, handler)
        x.file = j
        extraJars << x
    }
    libs << [artifact: a, dir: dir, test: a.scope == 'test']
}
libs = libs.findAll { !it.test } + libs.findAll { it.test }
if (extraJars) project.artifacts = new LinkedHashSet(project.artifacts + extraJars)

project.addCompileSourceRoot(genDir.path)

// ---------------------------------------------------------------- sources: src/main/java less android.excludes, and stubs/
File srcMain = new File(base, 'src/main/java')
File filtered = new File(target, 'src-filtered')
def excludes = prop('android.excludes', '').split(/\s+/).findAll { it }
String moreExcludes = System.getProperty('android.excludes.file')     // a list kept out by hand while working
if (moreExcludes && new File(moreExcludes).isFile()) excludes += new File(moreExcludes).readLines()*.trim().findAll { it }
filtered.deleteDir()
srcMain.eachFileRecurse { f ->
    if (!f.isFile()) return
    String rel = srcMain.toPath().relativize(f.toPath()).toString()
    if (excludes.any { it.endsWith('/') ? rel.startsWith(it) : rel == it }) return
    File link = new File(filtered, rel)
    link.parentFile.mkdirs()
    java.nio.file.Files.createSymbolicLink(link.toPath(), f.toPath())
}
project.compileSourceRoots.remove(srcMain.path)
project.addCompileSourceRoot(filtered.path)
if (moreExcludes) {        // tests of work in progress can be kept out the same way ("test:" + path under src/test/java)
    File srcTest = new File(base, 'src/test/java'), testFiltered = new File(target, 'test-filtered')
    def testExcludes = excludes.findAll { it.startsWith('test:') }.collect { it.substring(5) }
    testFiltered.deleteDir()
    if (srcTest.isDirectory()) srcTest.eachFileRecurse { f ->
        String rel = srcTest.toPath().relativize(f.toPath()).toString()
        if (!f.isFile() || rel in testExcludes) return
        File link = new File(testFiltered, rel); link.parentFile.mkdirs()
        java.nio.file.Files.createSymbolicLink(link.toPath(), f.toPath())
    }
    project.testCompileSourceRoots.remove(srcTest.path)
    project.addTestCompileSourceRoot(testFiltered.path)
}
project.addCompileSourceRoot(new File(base, 'stubs').path)
project.addTestCompileSourceRoot(testGenDir.path)

// ---------------------------------------------------------------- 3. aapt (when inputs changed)
def resDirs = [appRes] + libs.collect { new File(it.dir, 'res') }.findAll { it.isDirectory() && it.list().length > 0 }
def assetDirs = ([appAssets] + libs.collect { new File(it.dir, 'assets') }).findAll { it.isDirectory() }
def inputs = ([manifest] + libs.collect { new File(it.dir, '.unpacked') })
def newest = inputs*.lastModified().max()
if (appRes.isDirectory()) appRes.eachFileRecurse { newest = Math.max(newest, it.lastModified()) }
if (appAssets.isDirectory()) appAssets.eachFileRecurse { newest = Math.max(newest, it.lastModified()) }
File fingerprintFile = new File(outDir, 'inputs.txt')
String fingerprint = (resDirs + assetDirs + [manifest, framework, appPkg]).join('\n')

if (!apk.exists() || apk.lastModified() < newest || !fingerprintFile.exists() || fingerprintFile.text != fingerprint) {
    outDir.mkdirs(); genDir.deleteDir(); genDir.mkdirs(); testGenDir.deleteDir(); testGenDir.mkdirs()
    mergeManifests(manifest, libs*.dir, appPkg, prop('android.minSdk', '24'), prop('android.targetSdk', '35'), mergedManifest)
    // aapt's API-29 framework lacks the later foreground-service types (camera, microphone): its copy goes
    // without them, while Robolectric reads them from the merged manifest
    File aaptManifest = new File(outDir, 'aapt/AndroidManifest.xml'); aaptManifest.parentFile.mkdirs()
    aaptManifest.text = mergedManifest.text.replaceAll(/android:foregroundServiceType="([^"]*)"/) { all, types ->
        def known = types.split(/\|/).findAll { !(it in ['camera', 'microphone']) }
        known ? "android:foregroundServiceType=\"${known.join('|')}\"" : ''
    }
    def cmd = [aapt, 'package', '-f', '-m', '--auto-add-overlay', '-0', 'arsc',
               '-M', aaptManifest.path, '-I', framework, '-F', apk.path, '-J', genDir.path,
               '--output-text-symbols', outDir.path]
    resDirs.each { cmd += ['-S', it.path] }
    assetDirs.each { cmd += ['-A', it.path] }
    log.info("aapt: ${resDirs.size()} res dirs (${libs.size()} AARs) -> ${apk}")
    if (!new File(framework).isFile()) throw new RuntimeException("${framework} missing: apt-get install android-framework-res")
    def proc
    try { proc = cmd.execute() } catch (IOException e) { throw new RuntimeException("cannot run ${aapt}: apt-get install aapt", e) }
    def err = new StringBuilder(); proc.consumeProcessOutput(err, err)
    if (proc.waitFor() != 0) throw new RuntimeException("aapt failed:\n${err}")

    // ------------------------------------------------------------ 4. R classes of the AAR packages
    def ids = [:]                 // "type name" -> value from the app's R.txt
    new File(outDir, 'R.txt').eachLine { l -> def p = l.split(' ', 4); ids[p[1] + ' ' + p[2]] = p[3] }
    def byPkg = [:].withDefault { new TreeMap() }
    def testPkgs = [] as Set
    libs.each { lib ->
        File rtxt = new File(lib.dir, 'R.txt')
        File mf = new File(lib.dir, 'AndroidManifest.xml')
        if (!rtxt.exists() || !mf.exists()) return
        String pkg = (mf.text =~ /package\s*=\s*"([^"]+)"/)[0][1]
        if (pkg == appPkg) return
        if (lib.test && !byPkg.containsKey(pkg)) testPkgs << pkg
        rtxt.eachLine { l ->
            def p = l.trim().split(' ', 4)
            if (p.length < 4) return
            boolean array = p[0] == 'int[]'
            String v = ids[p[1] + ' ' + p[2]] ?: (array ? '{ }' : '0')
            byPkg[pkg][p[1] + ' ' + p[2]] = "public static ${array ? 'final int[]' : 'final int'} ${p[2]} = ${v};"
        }
    }
    byPkg.each { pkg, syms ->
        def src = new StringBuilder("package ${pkg};\n\npublic final class R {\n")
        syms.groupBy { k, v -> k.split(' ')[0] }.each { type, entries ->
            src << "  public static final class ${type} {\n"
            entries.values().each { src << '    ' << it << '\n' }
            src << '  }\n'
        }
        src << '}\n'
        File f = new File(pkg in testPkgs ? testGenDir : genDir, pkg.replace('.', '/') + '/R.java')
        f.parentFile.mkdirs(); f.text = src.toString()
    }
    fingerprintFile.text = fingerprint
    log.info("R classes: ${appPkg} + ${byPkg.size()} library packages")
}

// ---------------------------------------------------------------- 5. Robolectric build-system config
File cfg = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
def props = new Properties()
props['android_merged_manifest'] = mergedManifest.absolutePath
props['android_resource_apk'] = apk.absolutePath
props['android_custom_package'] = appPkg
cfg.withWriter { props.store(it, 'written by android-build.groovy') }

// ---------------------------------------------------------------- 2. aapt2-only res -> aapt v1
void fixResources(File res, int maxApi) {
    if (!res.isDirectory()) return
    // resource variants for APIs newer than aapt's framework may use attributes/colors it does not know
    res.eachDir { d -> def m = d.name =~ /-v(\d+)$/; if (m && (m[0][1] as int) > maxApi) d.deleteDir() }
    def macros = [:]
    def xmls = []
    res.eachFileRecurse { if (it.name.endsWith('.xml')) xmls << it }
    xmls.each { f ->
        String s = f.getText('UTF-8'), o = s
        s = s.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')                // <id/> is aapt2-only
        s = s.replaceAll(/<dimen name="([^"]+)">\s*([-0-9.]+%p?)\s*<\/dimen>/,                       // fraction in <dimen>
                         '<item name="$1" type="dimen" format="fraction">$2</item>')
        s = s.replaceAll(/(<attr\b[^>]*?)\s+format="[^"]*"(?=[^>]*name="android:)/, '$1')          // re-typed framework attr
        s = s.replaceAll(/(<attr\b[^>]*name="android:[^"]+"[^>]*?)\s+format="[^"]*"/, '$1')
        s = s.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>') // API 31 attr
        s = s.replaceAll(/(?s)<overlayable\b.*?<\/overlayable>|<staging-public-group\b.*?<\/staging-public-group>/, '')
        (s =~ /(?s)<macro name="([^"]+)">(.*?)<\/macro>/).each { macros[it[1]] = it[2].trim() }
        s = s.replaceAll(/(?s)\s*<macro name="[^"]+">.*?<\/macro>/, '')
        if (f.parentFile.name.startsWith('layout')) s = s.replace('="@id/', '="@+id/')             // forward id refs
        if (s != o) f.write(s, 'UTF-8')
    }
    if (macros) xmls.each { f ->
        String s = f.getText('UTF-8'), o = s
        3.times { s = s.replaceAll(/@macro\/([\w.]+)/) { all, n -> macros[n] } }
        if (s != o) f.write(s, 'UTF-8')
    }
}

// Naive manifest merge: the app manifest + every AAR's <uses-permission> and <application> children
// (activities, services, receivers, providers, meta-data), first declaration of a name wins.
// Robolectric reads components from the manifest compiled into the resource apk.
void mergeManifests(File appManifest, List<File> libDirs, String appPkg, String minSdk, String targetSdk, File out) {
    def ANDROID = 'http://schemas.android.com/apk/res/android', TOOLS = 'http://schemas.android.com/tools'
    def dbf = DocumentBuilderFactory.newInstance(); dbf.namespaceAware = true
    def doc = dbf.newDocumentBuilder().parse(appManifest)
    Element root = doc.documentElement
    root.setAttribute('package', appPkg)
    def elements = { Node n -> (0..<n.childNodes.length).collect { n.childNodes.item(it) }.findAll { it.nodeType == Node.ELEMENT_NODE } }
    if (!elements(root).any { it.tagName == 'uses-sdk' }) {
        Element sdk = doc.createElement('uses-sdk')
        sdk.setAttributeNS(ANDROID, 'android:minSdkVersion', minSdk); sdk.setAttributeNS(ANDROID, 'android:targetSdkVersion', targetSdk)
        root.insertBefore(sdk, root.firstChild)
    }
    Element app = elements(root).find { it.tagName == 'application' } as Element
    if (app == null) { app = doc.createElement('application'); root.appendChild(app) }
    def seen = [:]     // "tag name" -> element already in the merged manifest
    (elements(root) + elements(app)).each { seen[it.tagName + ' ' + it.getAttributeNS(ANDROID, 'name')] = it }
    libDirs.collect { new File(it, 'AndroidManifest.xml') }.findAll { it.exists() }.each { mf ->
        def lib = dbf.newDocumentBuilder().parse(mf).documentElement
        String libPkg = lib.getAttribute('package')
        def libApp = elements(lib).find { it.tagName == 'application' }
        def candidates = elements(lib).findAll { it.tagName in ['uses-permission', 'permission'] }.collect { [it, root, app] } +
                         (libApp ? elements(libApp).collect { [it, app, null] } : [])
        candidates.each { Element el, Element parent, Node before ->
            if (el.getAttributeNS(TOOLS, 'node') in ['remove', 'removeAll']) return
            String name = el.getAttributeNS(ANDROID, 'name')
            if (name.startsWith('.')) name = libPkg + name
            Element existing = seen[el.tagName + ' ' + name]
            if (existing != null) {        // same component again (e.g. androidx.startup's provider): add its meta-data
                def known = elements(existing).collect { it.tagName + ' ' + it.getAttributeNS(ANDROID, 'name') }
                elements(el).findAll { !(it.tagName + ' ' + it.getAttributeNS(ANDROID, 'name') in known) }
                            .each { existing.appendChild(doc.importNode(it, true)) }
                return
            }
            Element copy = doc.importNode(el, true) as Element
            seen[el.tagName + ' ' + name] = copy
            if (name) copy.setAttributeNS(ANDROID, 'android:name', name)
            def all = [copy] + copy.getElementsByTagName('*').with { nl -> (0..<nl.length).collect { nl.item(it) } }
            all.each { Element e ->
                def attrs = e.attributes
                (0..<attrs.length).collect { attrs.item(it) }.each { a ->
                    if (a.namespaceURI == TOOLS || a.nodeName.startsWith('xmlns:tools')) e.removeAttributeNode(a)
                    else if (a.value.contains('${applicationId}')) a.value = a.value.replace('${applicationId}', appPkg)
                }
            }
            parent.insertBefore(copy, before)
        }
    }
    out.parentFile.mkdirs()
    def t = TransformerFactory.newInstance().newTransformer(); t.setOutputProperty(OutputKeys.INDENT, 'yes')
    out.withOutputStream { t.transform(new DOMSource(doc), new StreamResult(it)) }
}
