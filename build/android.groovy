// Build step run by gmavenplus at generate-sources (see pom.xml):
// 1. puts each resolved AAR's classes.jar on the class path (Maven itself leaves AARs off it),
// 2. relocates the Kotlin Android Extensions compiler plugin for the unshaded compiler,
// 3. compiles src/main/res with every AAR's res through Debian's aapt into R classes and resources.ap_,
// 4. writes the config from which Robolectric reads the manifest, resources and assets.
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.commons.ClassRemapper
import org.objectweb.asm.commons.Remapper
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

def base = project.basedir
def buildDir = new File(project.build.directory)
def aarRoot = new File(buildDir, 'aars')
aarRoot.mkdirs()
def appPackages = ['xyz.bralenix.animetv', 'xyz.kicu.animevsub']

// 1. AARs
def libraries = []
project.artifacts.each { a ->
    if (a.type != 'aar') return
    def out = new File(aarRoot, a.groupId + '_' + a.artifactId + '-' + a.version)
    def stamp = new File(out, '.extracted')
    if (!stamp.exists()) {
        out.deleteDir()
        out.mkdirs()
        def zf = new ZipFile(a.file)
        zf.entries().each { ZipEntry e ->
            def n = e.name
            if (e.isDirectory()) return
            if (n == 'classes.jar' || n == 'R.txt' || n == 'AndroidManifest.xml' || n.startsWith('res/')
                    || n.startsWith('assets/') || (n.startsWith('libs/') && n.endsWith('.jar'))) {
                def f = new File(out, n)
                f.parentFile.mkdirs()
                f.withOutputStream { it << zf.getInputStream(e) }
            }
        }
        zf.close()
        fixResources(new File(out, 'res'))
        mergeLibJars(out)
        stamp.text = a.file.path
    }
    def jar = new File(out, 'classes.jar')
    if (!jar.exists()) new ZipOutputStream(new FileOutputStream(jar)).close()
    a.setFile(jar)
    def handler = new DefaultArtifactHandler('jar')
    handler.setAddedToClasspath(true)
    handler.setLanguage('java')
    a.setArtifactHandler(handler)
    def manifest = new File(out, 'AndroidManifest.xml')
    def pkg = manifest.exists() ? (manifest.text =~ /package="([^"]+)"/).with { it.find() ? it.group(1) : null } : null
    libraries << [dir: out, pkg: pkg]
}

// aapt1 reads an older resource syntax: rewrite the few newer forms with the same meaning
def fixResources(File res) {
    if (!res.exists()) return
    res.eachFileRecurse { File f ->
        if (!f.name.endsWith('.xml')) return
        def t = f.getText('UTF-8')
        def n = t.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
        n = n.replaceAll(/(<attr name="android:[^"]+")\s+format="[^"]*"/, '$1')
        n = n.replaceAll(/<attr format="[^"]*"\s+(name="android:[^"]+")/, '<attr $1')
        if (f.parentFile.name.startsWith('layout')) n = n.replace('"@id/', '"@+id/')
        if (n != t) f.write(n, 'UTF-8')
    }
}

// an AAR's libs/*.jar joins its classes.jar
def mergeLibJars(File out) {
    def libs = new File(out, 'libs')
    if (!libs.exists()) return
    def jars = [new File(out, 'classes.jar')].findAll { it.exists() } + (libs.listFiles().findAll { it.name.endsWith('.jar') } as List)
    def merged = new File(out, 'merged.jar')
    def seen = [] as Set
    new ZipOutputStream(new FileOutputStream(merged)).withCloseable { zos ->
        jars.each { j ->
            def zf = new ZipFile(j)
            zf.entries().each { ZipEntry e ->
                if (e.isDirectory() || !seen.add(e.name)) return
                zos.putNextEntry(new ZipEntry(e.name))
                zos << zf.getInputStream(e)
                zos.closeEntry()
            }
            zf.close()
        }
    }
    merged.renameTo(new File(out, 'classes.jar'))
}

// 2. Kotlin Android Extensions, relocated from the embeddable compiler's package names
def kaeOut = new File(buildDir, 'kae/kotlin-android-extensions.jar')
if (!kaeOut.exists()) {
    def version = project.properties['kotlin.version']
    def kae = new File(session.localRepository.basedir,
            "org/jetbrains/kotlin/kotlin-android-extensions/" + version + "/kotlin-android-extensions-" + version + ".jar")
    def from = 'org/jetbrains/kotlin/com/intellij/'
    def remapper = new Remapper() {
        @Override
        String map(String name) { name.startsWith(from) ? 'com/intellij/' + name.substring(from.length()) : name }
    }
    kaeOut.parentFile.mkdirs()
    def zf = new ZipFile(kae)
    new ZipOutputStream(new FileOutputStream(kaeOut)).withCloseable { zos ->
        zf.entries().each { ZipEntry e ->
            if (e.isDirectory()) return
            byte[] bytes = zf.getInputStream(e).bytes
            def name = e.name
            if (name.endsWith('.class')) {
                def writer = new ClassWriter(0)
                new ClassReader(bytes).accept(new ClassRemapper(writer, remapper), 0)
                bytes = writer.toByteArray()
                name = remapper.map(name.substring(0, name.length() - 6)) + '.class'
            } else if (name.startsWith('META-INF/services/')) {
                name = name.replace('org.jetbrains.kotlin.com.intellij.', 'com.intellij.')
                bytes = new String(bytes, 'UTF-8').replace('org.jetbrains.kotlin.com.intellij.', 'com.intellij.').getBytes('UTF-8')
            }
            zos.putNextEntry(new ZipEntry(name))
            zos.write(bytes)
            zos.closeEntry()
        }
    }
    zf.close()
}

// 3. Resources through aapt
def gen = new File(buildDir, 'generated-sources/r')
def symbols = new File(buildDir, 'aapt-symbols')
def assets = new File(buildDir, 'merged-assets')
[gen, symbols].each { it.deleteDir(); it.mkdirs() }
assets.deleteDir()
assets.mkdirs()
def copyTree = { File from, File to ->
    if (!from.exists()) return
    from.eachFileRecurse { File f ->
        if (f.isFile()) {
            def t = new File(to, from.toPath().relativize(f.toPath()).toString())
            if (!t.exists()) { t.parentFile.mkdirs(); t.bytes = f.bytes }
        }
    }
}
copyTree(new File(base, 'src/main/assets'), assets)
libraries.each { copyTree(new File(it.dir, 'assets'), assets) }
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', new File(base, 'src/main/AndroidManifest.xml').path,
           '-I', '/usr/share/android-framework-res/framework-res.apk',
           '-S', new File(base, 'src/main/res').path]
libraries.each { if (new File(it.dir, 'res').exists()) cmd += ['-S', new File(it.dir, 'res').path] }
cmd += ['-A', assets.path, '-J', gen.path, '-F', new File(buildDir, 'resources.ap_').path,
        '--output-text-symbols', symbols.path, '--extra-packages', appPackages.join(':')]
def proc = new ProcessBuilder(cmd).redirectErrorStream(true).start()
def output = proc.inputStream.text
if (proc.waitFor() != 0) throw new RuntimeException('aapt failed:\n' + output)

// each library's R class, from its own R.txt with the merged ids
def merged = [:]
new File(symbols, 'R.txt').eachLine { line ->
    def p = line.split(' ', 4)
    if (p.length == 4) merged[p[1] + ' ' + p[2]] = p[3]
}
def byPackage = [:]
libraries.each { lib ->
    def rtxt = new File(lib.dir, 'R.txt')
    if (lib.pkg == null || lib.pkg in appPackages || !rtxt.exists()) return
    def set = byPackage.computeIfAbsent(lib.pkg) { new TreeMap() }
    rtxt.eachLine { line ->
        def p = line.split(' ', 4)
        if (p.length == 4 && merged.containsKey(p[1] + ' ' + p[2])) set[p[1] + ' ' + p[2]] = [p[0], merged[p[1] + ' ' + p[2]]]
    }
}
byPackage.each { pkg, entries ->
    def sb = new StringBuilder('package ' + pkg + ';\n\npublic final class R {\n')
    entries.groupBy { it.key.split(' ')[0] }.each { type, list ->
        sb.append('  public static final class ' + type + ' {\n')
        list.each { key, v ->
            def name = key.split(' ')[1]
            def value = v[0] == 'int[]' ? 'new int[] ' + v[1] : v[1]
            sb.append('    public static final ' + v[0] + ' ' + name + ' = ' + value + ';\n')
        }
        sb.append('  }\n')
    }
    sb.append('}\n')
    def f = new File(gen, pkg.replace('.', '/') + '/R.java')
    f.parentFile.mkdirs()
    f.text = sb.toString()
}

// 4. Robolectric reads the manifest, the compiled resources and the assets from here
def config = new File(buildDir, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = 'android_merged_manifest=' + new File(base, 'src/main/AndroidManifest.xml').absolutePath + '\n' +
        'android_resource_apk=' + new File(buildDir, 'resources.ap_').absolutePath + '\n' +
        'android_custom_package=' + appPackages[0] + '\n'
log.info('Android build step: ' + libraries.size() + ' AARs, R classes for ' + byPackage.size() + ' library packages')
