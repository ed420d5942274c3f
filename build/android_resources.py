#!/usr/bin/env python3
"""Build step (generate-sources): unpacks the Android libraries (AARs) that Maven resolved, puts their classes
on the class paths, compiles the app's resources with theirs through Debian's aapt, writes R for the app and
each library, and the resources apk and test_config.properties that Robolectric loads.
Run by exec-maven-plugin from the project's root; reads target/aars-main.txt and target/aars-test.txt."""
import os, re, shutil, subprocess, sys, zipfile

T = 'target'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
APP_PKG = 'com.lorsalix.apparcaya'


def aar_list(name):
    text = open(os.path.join(T, name)).read().strip()
    return [p for p in text.split(os.pathsep) if p]


def stubbed(entry):
    """A library class that stubs/android replaces (its source stands there): not unpacked."""
    return entry.endswith('.class') and os.path.isfile(os.path.join('stubs', 'android', entry.split('$')[0].replace('.class', '') + '.java'))


def unpack(aar, classes_dir):
    """Unpacks one AAR into target/aar/NAME; its jars go into classes_dir. Returns the unpacked folder."""
    out = os.path.join(T, 'aar', os.path.basename(aar)[:-4])
    if not os.path.isdir(out):
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
    libs = os.path.join(out, 'libs')
    jars = [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith('.jar')] if os.path.isdir(libs) else []
    for path in [os.path.join(out, 'classes.jar')] + jars:
        if os.path.isfile(path):
            with zipfile.ZipFile(path) as z:
                for n in z.namelist():
                    if not n.endswith('/') and not n.startswith('META-INF/') and not stubbed(n):
                        z.extract(n, classes_dir)
    return out


def fix_values(text, macros):
    # what aapt v1 against framework-res (API 29) rejects in newer library resources (shared/BUILD-NOTES.md)
    text = re.sub(r'@macro/(\w+)', lambda m: macros.get(m.group(1), m.group(0)), text)
    text = re.sub(r'<macro name="[^"]*">[^<]*</macro>', '', text)
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = text.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" name="\1">\2</item>', text)
    text = re.sub(r'<attr format="[^"]*" (name="android:\w+")', r'<attr \1', text)
    text = re.sub(r'(<attr name="android:\w+") format="[^"]*"', r'\1', text)
    return text


def copy_res(src, dst):
    """Copies a library's res folder, leaving out API 30+ folders and adjusting what aapt v1 rejects."""
    macros = {}
    for root, _, files in os.walk(src):
        for f in files:
            if f.endswith('.xml'):
                for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', open(os.path.join(root, f), encoding='utf-8').read()):
                    macros[m.group(1)] = m.group(2).strip()
    for folder in sorted(os.listdir(src)):
        v = re.search(r'-v(\d+)', folder)
        if v and int(v.group(1)) >= 30:
            continue
        os.makedirs(os.path.join(dst, folder), exist_ok=True)
        for f in os.listdir(os.path.join(src, folder)):
            s, d = os.path.join(src, folder, f), os.path.join(dst, folder, f)
            if not f.endswith('.xml'):
                shutil.copyfile(s, d)
                continue
            text = fix_values(open(s, encoding='utf-8').read(), macros)
            if folder.startswith('layout'):
                declared = set()
                def plus(m):
                    name = m.group(2)
                    if m.group(1) == '@+id/':
                        declared.add(name)
                        return m.group(0)
                    if name in declared:
                        return m.group(0)
                    declared.add(name)
                    return '@+id/' + name
                text = re.sub(r'(@\+?id/)(\w+)', plus, text)
            open(d, 'w', encoding='utf-8').write(text)


def trim_r(path, rtxt):
    """Keeps in a library's R.java only the names that its AAR's R.txt lists."""
    names = set()
    for line in open(rtxt):
        parts = line.split()
        if len(parts) >= 3:
            names.add((parts[1], parts[2]))
    out, kind, skipping = [], None, False
    for line in re.sub(r'/\*.*?\*/', '', open(path).read(), flags=re.S).splitlines(True):
        s = line.strip()
        if skipping:
            skipping = not s.endswith('};')
            continue
        if not s:
            continue
        m = re.match(r'public static final class (\w+)', s)
        if m:
            kind = m.group(1)
            out.append(line)
            continue
        m = re.match(r'public static (?:final )?int(?:\[\])? (\w+)\s*=', s)
        if m and (kind, m.group(1)) not in names:
            skipping = s.endswith('{')  # a styleable array's values run on over the next lines
            continue
        out.append(line)
    open(path, 'w').write(''.join(out))


def main():
    main_aars = aar_list('aars-main.txt')
    test_aars = [a for a in aar_list('aars-test.txt') if a not in main_aars]
    classes, test_classes = os.path.join(T, 'classes'), os.path.join(T, 'test-classes')
    os.makedirs(classes, exist_ok=True)
    os.makedirs(test_classes, exist_ok=True)
    libs = []
    for aar in main_aars:
        folder = unpack(aar, classes)
        manifest = open(os.path.join(folder, 'AndroidManifest.xml'), encoding='utf-8').read()
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        rtxt = os.path.join(folder, 'R.txt')
        if os.path.isfile(rtxt) and os.path.getsize(rtxt) > 0:
            libs.append((package, folder, rtxt))
    for aar in test_aars:
        unpack(aar, test_classes)

    res_dirs = ['src/main/res']
    for package, folder, _ in libs:
        if os.path.isdir(os.path.join(folder, 'res')):
            dst = os.path.join(T, 'aar-res', os.path.basename(folder))
            if not os.path.isdir(dst):
                copy_res(os.path.join(folder, 'res'), dst)
            res_dirs.append(dst)
    gen = os.path.join(T, 'generated-sources', 'r')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    apk = os.path.join(T, 'resources.ap_')
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', 'src/main/AndroidManifest.xml',
           '-I', FRAMEWORK, '-J', gen, '-F', apk]
    if os.path.isdir('src/main/assets'):
        cmd += ['-A', 'src/main/assets']
    for d in res_dirs:
        cmd += ['-S', d]
    extra = sorted({p for p, _, _ in libs if p != APP_PKG})
    cmd += ['--extra-packages', ':'.join(extra)]
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode != 0:
        sys.stderr.write(r.stdout + r.stderr)
        sys.exit(r.returncode)
    for package, _, rtxt in libs:
        trim_r(os.path.join(gen, *package.split('.'), 'R.java'), rtxt)

    cfg = os.path.join(test_classes, 'com', 'android', 'tools')
    os.makedirs(cfg, exist_ok=True)
    with open(os.path.join(cfg, 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=%s\n' % os.path.abspath('src/main/AndroidManifest.xml'))
        f.write('android_resource_apk=%s\n' % os.path.abspath(apk))
        f.write('android_custom_package=%s\n' % APP_PKG)


main()
