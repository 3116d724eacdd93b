#!/usr/bin/env python3
"""Resource step of the Maven build (generate-sources).

1. Takes each library AAR that maven-dependency-plugin copied to target/aar/dl: its classes.jar becomes
   target/aar/<artifactId>.jar (the pom's system dependencies) and its res/ a rewritten copy that Debian's
   aapt 10 can read (target/aar/res/<artifactId>).
2. Pins the app's resource ids to the values in R.java through a generated public.xml.
3. Runs aapt over src/main/res, src/main/assets and the libraries' res against the API 29 framework into
   target/resources.ap_, generating the libraries' R classes (the app's own R is R.java).
4. Writes com/android/tools/test_config.properties so that Robolectric loads that APK.
"""
import os, re, shutil, subprocess, sys, zipfile

BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(BASE, 'target')
AAR = os.path.join(TARGET, 'aar')
GEN = os.path.join(TARGET, 'generated-sources', 'r')
APP_PACKAGE = 'com.garvira.password.saver.pro'
R_JAVA = os.path.join(BASE, 'src/main/java/com/garvira/password/saver/pro/R.java')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'


def unpack_aars():
    """Returns [(package, rewritten res dir)] of the libraries that hold resources."""
    libs = []
    for name in sorted(os.listdir(os.path.join(AAR, 'dl'))):
        if not name.endswith('.aar'):
            continue
        artifact = name[:-4]
        with zipfile.ZipFile(os.path.join(AAR, 'dl', name)) as aar:
            names = aar.namelist()
            jar = os.path.join(AAR, artifact + '.jar')
            if 'classes.jar' in names:
                with open(jar, 'wb') as out:
                    out.write(aar.read('classes.jar'))
            else:
                zipfile.ZipFile(jar, 'w').close()
            manifest = aar.read('AndroidManifest.xml').decode('utf-8')
            package = re.search(r'package="([^"]+)"', manifest).group(1)
            res_files = [n for n in names if n.startswith('res/') and not n.endswith('/')]
            if not res_files:
                continue
            out_dir = os.path.join(AAR, 'res', artifact)
            shutil.rmtree(out_dir, ignore_errors=True)
            macros = {}
            for n in res_files:
                if n.startswith('res/values') and n.endswith('.xml'):
                    text = aar.read(n).decode('utf-8')
                    for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', text):
                        macros[m.group(1)] = m.group(2)
            for n in res_files:
                folder = n.split('/')[1]
                if not keep_folder(folder):
                    continue
                data = aar.read(n)
                if n.endswith('.xml'):
                    data = rewrite(data.decode('utf-8'), folder, macros).encode('utf-8')
                path = os.path.join(out_dir, n[4:])
                os.makedirs(os.path.dirname(path), exist_ok=True)
                with open(path, 'wb') as out:
                    out.write(data)
            libs.append((package, out_dir))
    return libs


def keep_folder(folder):
    """Leaves out API 30+ qualifiers and language-qualified folders, which aapt 10 rejects."""
    for q in folder.split('-')[1:]:
        m = re.fullmatch(r'v(\d+)', q)
        if m and int(m.group(1)) >= 30:
            return False
        if re.fullmatch(r'[a-z]{2}|[a-z]{2,3}r[A-Z]{2}|b\+.*', q) and q not in ('ldrtl', 'ldltr'):
            return False
    return True


def rewrite(text, folder, macros):
    for name, value in macros.items():
        text = text.replace('@macro/' + name, value)
    text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', text)
    if folder.startswith('values'):
        text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        text = re.sub(r'<id name="([^"]+)">[^<]*</id>', r'<item type="id" name="\1"/>', text)
        text = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r'\1', text)
        text = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r'<attr \1', text)
        text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                      r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
        for m in re.finditer(r'<declare-styleable name="([^"]+)">(?:(?!</declare-styleable>).)*<attr name="android:lStar"\s*/>',
                             text, re.S):
            LSTAR_STYLEABLES.add(m.group(1))
        text = re.sub(r'\s*<attr name="android:lStar"\s*/>', '', text)
        text = re.sub(r'<declare-styleable name="[^"]+">.*?</declare-styleable>', dedupe_styleable, text,
                      flags=re.S)
    else:
        text = text.replace('"@id/', '"@+id/')
    return text


def dedupe_styleable(m):
    seen = set()

    def once(a):
        name = a.group(1)
        if name in seen:
            return ''
        seen.add(name)
        return a.group(0)
    return re.sub(r'\s*<attr name="([^"]+)"\s*/>', once, m.group(0))


def defined_resources(dirs):
    """(type, name) of every resource that the packaged res define."""
    found = set()
    for d in dirs:
        for folder in os.listdir(d):
            kind = folder.split('-')[0]
            for f in os.listdir(os.path.join(d, folder)):
                path = os.path.join(d, folder, f)
                if kind != 'values':
                    found.add((kind, f.split('.')[0]))
                if f.endswith('.xml'):
                    text = open(path, encoding='utf-8').read()
                    for m in re.finditer(r'(?:android:id|[\s<]name)="@\+id/([A-Za-z0-9_.]+)"', text):
                        found.add(('id', m.group(1)))
                    if kind == 'values':
                        for m in re.finditer(r'<(\w[\w-]*)\s+(?:type="(\w+)"\s+)?name="([^"]+)"(?:\s+type="(\w+)")?', text):
                            tag, t1, name, t2 = m.groups()
                            kind2 = t1 or t2 or {'string-array': 'array', 'integer-array': 'array',
                                                 'declare-styleable': 'styleable'}.get(tag, tag)
                            found.add((kind2, name.replace('.', '_')))
                            found.add((kind2, name))
    return found


def write_public_xml(res_dirs):
    """A public.xml that pins every non-attr id of R.java whose resource the packaged res define."""
    defined = defined_resources(res_dirs)
    source = open(R_JAVA, encoding='utf-8').read()
    lines = []
    for block in re.finditer(r'static final class (\w+) \{(.*?)\n    \}', source, re.S):
        kind = block.group(1)
        if kind in ('attr', 'styleable'):
            continue
        for m in re.finditer(r'int (\w+) = (\d+);', block.group(2)):
            name, value = m.group(1), int(m.group(2))
            real = name
            if kind == 'style':
                real = styles.get(name, name.replace('_', '.'))
            if (kind, name) not in defined and (kind, real) not in defined:
                continue
            if kind == 'id':
                lines.append('    <item type="id" name="%s"/>' % name)
            lines.append('    <public type="%s" name="%s" id="0x%08x"/>' % (kind, real, value))
    out = os.path.join(TARGET, 'public-res', 'values')
    os.makedirs(out, exist_ok=True)
    with open(os.path.join(out, 'public.xml'), 'w') as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n%s\n</resources>\n' % '\n'.join(lines))
    return os.path.dirname(out)


styles = {}
# Styleables whose android:lStar (API 31, absent from the API 29 framework) aapt could not take.
LSTAR_STYLEABLES = set()
LSTAR = 0x01010647


def restore_lstar(r_java):
    """Puts android:lStar back into the styleables of a generated R class: the libraries read its index."""
    text = open(r_java, encoding='utf-8').read()
    for name in LSTAR_STYLEABLES:
        m = re.search(r'public static final int\[\] %s = \{([^}]*)\};' % name, text)
        if not m:
            continue
        ids = [int(v, 16) for v in re.findall(r'0x[0-9a-fA-F]+', m.group(1))]
        index = sum(1 for v in ids if v < LSTAR)
        ids.insert(index, LSTAR)
        array = ('public static final int %s_android_lStar = %d;\n        public static final int[] %s = { %s };'
                 % (name, index, name, ', '.join('0x%08x' % v for v in ids)))
        text = text[:m.start()] + array + text[m.end():]
        text = re.sub(r'(public static final int %s_(?!android_lStar)\w+ = )(\d+);' % name,
                      lambda f: '%s%d;' % (f.group(1), int(f.group(2)) + (int(f.group(2)) >= index)), text)
    with open(r_java, 'w', encoding='utf-8') as f:
        f.write(text)


def collect_style_names(res_dirs):
    for d in res_dirs:
        for folder in os.listdir(d):
            if folder.startswith('values'):
                for f in os.listdir(os.path.join(d, folder)):
                    text = open(os.path.join(d, folder, f), encoding='utf-8').read()
                    for m in re.finditer(r'<style\s+name="([^"]+)"', text):
                        styles.setdefault(m.group(1).replace('.', '_'), m.group(1))


def main():
    libs = unpack_aars()
    app_res = os.path.join(BASE, 'src/main/res')
    res_dirs = [app_res] + [d for _, d in libs]
    collect_style_names(res_dirs)
    public_res = write_public_xml(res_dirs)
    shutil.rmtree(GEN, ignore_errors=True)
    os.makedirs(GEN, exist_ok=True)
    packages = sorted({p for p, _ in libs} - {APP_PACKAGE})
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', os.path.join(BASE, 'src/main/AndroidManifest.xml'),
           '-I', FRAMEWORK, '-J', GEN, '-F', os.path.join(TARGET, 'resources.ap_'),
           '--extra-packages', ':'.join(packages),
           '-S', public_res, '-S', app_res]
    for _, d in libs:
        cmd += ['-S', d]
    assets = os.path.join(BASE, 'src/main/assets')
    if os.path.isdir(assets):
        cmd += ['-A', assets]
    result = subprocess.run(cmd)
    if result.returncode != 0:
        sys.exit(result.returncode)
    # The app's own R class is R.java of the sources.
    os.remove(os.path.join(GEN, *APP_PACKAGE.split('.'), 'R.java'))
    for folder, _, files in os.walk(GEN):
        if 'R.java' in files:
            restore_lstar(os.path.join(folder, 'R.java'))
    config = os.path.join(TARGET, 'classes', 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as f:
        f.write('android_resource_apk=%s\n' % os.path.join(TARGET, 'resources.ap_'))
        f.write('android_merged_manifest=%s\n' % os.path.join(BASE, 'src/main/AndroidManifest.xml'))
        f.write('android_custom_package=%s\n' % APP_PACKAGE)
        if os.path.isdir(assets):
            f.write('android_merged_assets=%s\n' % assets)
    open(os.path.join(AAR, 'ready'), 'w').close()


if __name__ == '__main__':
    main()
